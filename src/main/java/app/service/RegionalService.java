/*
 * Keeps one API client per region in a map built at construction, so subclasses route each call by
 * region through getApi, or through getDefaultApi to the default client's own region.
 */
package app.service;

import com.telbelio.corq.api.ApiRegion;

import app.network.BaseApiClient;
import app.network.CanadaApiClient;
import app.network.SingaporeApiClient;

import java.util.HashMap;

/**
 * A regional service coordinates with multiple regional apis
 */
public class RegionalService {
    protected final ApiRegion defaultRegion;
    protected final HashMap<ApiRegion, BaseApiClient> apisByRegion;

    public RegionalService() {
        BaseApiClient defaultClient = new BaseApiClient();

        this.defaultRegion = defaultClient.region;

        this.apisByRegion = new HashMap<ApiRegion, BaseApiClient>();
        this.apisByRegion.put(defaultClient.region, defaultClient);

        BaseApiClient canadaApiClient = new CanadaApiClient();
        // A put with a key already present replaces that entry, so CAN and SEA go to these clients
        // even if the default client uses one of those regions.
        this.apisByRegion.put(ApiRegion.CAN, canadaApiClient);

        BaseApiClient seaApiClient = new SingaporeApiClient();
        this.apisByRegion.put(ApiRegion.SEA, seaApiClient);
    }

    protected BaseApiClient getApi(ApiRegion region) {
        // A region with no entry yields null.
        return this.apisByRegion.get(region);
    }

    protected BaseApiClient getDefaultApi() {
        return this.apisByRegion.get(this.defaultRegion);
    }
}
