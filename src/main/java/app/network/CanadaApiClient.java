/*
 * Sets the CAN region and the base URL, which createService needs first, then builds the service
 * proxy.
 */
package app.network;

import com.telbelio.corq.api.ApiRegion;

public class CanadaApiClient extends BaseApiClient {
	public CanadaApiClient() {
		super();

		baseUrl = "https://api-ca.example";
		region = ApiRegion.CAN;
		api = ApiFactory.createService(CorqApi.class, baseUrl);
	}
}
