package app.network;

import com.telbelio.corq.api.ApiRegion;

public class SingaporeApiClient extends BaseApiClient {
	public SingaporeApiClient() {
        super();

		// baseUrl is assigned before the service is created from it.
		baseUrl = "https://api-sg.example";
		region = ApiRegion.SEA;
		api = ApiFactory.createService(CorqApi.class, baseUrl);
	}
}
