package app.service;

import android.location.Location;

import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.Branch;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.InstitutionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.network.BaseApiClient;
import rx.functions.FuncN;
import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Wrapper for institution api calls
 */
public class InstitutionService extends RegionalService {

    /**
     * Matched by substring, so each value only needs to occur somewhere inside the domain.
     */
    public HashMap<ApiRegion, String> regionDomains;

    public InstitutionService() {
        super();

        this.regionDomains = new LinkedHashMap<>();
        this.regionDomains.put(ApiRegion.TEST, "events-staging.example");
        this.regionDomains.put(ApiRegion.CAN, "events-ca.example");
        // The leading hyphen matches hosts such as "uni-sg.events-hub.example". That host also
        // contains the USA value, so SEA is kept before USA in insertion order.
        this.regionDomains.put(ApiRegion.SEA, "-sg.events-hub.example");
        this.regionDomains.put(ApiRegion.USA, "events-hub.example");
    }

    /**
     * domain must be non-null. The first entry in insertion order that occurs in it wins, and null
     * means no region matched.
     */
    private ApiRegion findRegionByDomain(String domain) {

        for (Map.Entry<ApiRegion, String> entry : this.regionDomains.entrySet()) {
            if (domain.contains(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Gets a list of branches by organization id
     *
     * @param institution the institution to get branches from
     * @return a list of branches/campuses in the organization
     */
    public Observable<List<Branch>> getBranches(Institution institution) {
        // Unlike the other calls in this class, this one applies Schedulers.io() and AndroidSchedulers.mainThread()
        // itself before returning.
        return this.getApi(institution.getRegion())
                .getBranches(institution.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Gets an institution/organization by its domain
     *
     * @param domain the domain of the org
     * @return the organization that matches the domain
     */
    public Observable<Institution> getInstitutionByDomain(String domain) {

        ApiRegion region = this.findRegionByDomain(domain);

        if (region != null) {
            // A TEST match finds a client only if the default client's region is TEST; otherwise
            // getApi returns null and this throws.
            return this.getApi(region).getInstitutionByDomain(domain);
        } else {
            // An unrecognised domain yields a single null institution, not an error.
            return Observable.just(null);
        }

    }

    /**
     * Gets an institution/organization by its id
     *
     * @param locationId the location id of the institution
     * @param institutionId the id of the institution/organization
     * @return the organization that matches the id
     */
    public Observable<Institution> getInstitution(int locationId, int institutionId, ApiRegion region) {
        return this.getApi(region).getInstitution(locationId, institutionId);
    }

    /**
     * Searches institutions by name using partial matching
     *
     * @param name the name of the institution
     * @return a list of InstitutionResult, which are abridged versions of the Institution type
     */
    public Observable<List<InstitutionResult>> searchInstitutions(final String name) {
        // The same name is sent to every registered region, and all non-empty result lists are
        // combined.
        List<Observable<List<InstitutionResult>>> merges = new ArrayList<Observable<List<InstitutionResult>>>();

        for (BaseApiClient api : this.apisByRegion.values()) {
            merges.add(api.searchInstitutions(name));
        }

        return Observable.zip(merges, new FuncN<List<InstitutionResult>>() {
            public List<InstitutionResult> call(Object... args) {

                List<InstitutionResult> results = new ArrayList<InstitutionResult>();

                for (Object item : args) {
                    // Only non-empty lists whose first element is an InstitutionResult are kept;
                    // failed or empty regions add nothing.
                    if (item instanceof List && ((List) item).size() != 0 && ((List) item).get(0) instanceof InstitutionResult) {
                        List<InstitutionResult> institutions = (List<InstitutionResult>) item;
                        for (InstitutionResult institutionResult : institutions) {
                            results.add(institutionResult);
                        }
                    }
                }

                return results;
            }
        });
    }

    /**
     * Searches institutions by nearby location
     *
     * @return a list of InstitutionResult, which are abridged versions of the Institution type
     */
    public Observable<List<InstitutionResult>> searchInstitutionsNearby(Location location) {
        // location must be non-null. Latitude is passed before longitude even though it is read
        // second.
        final double lng = location.getLongitude();
        final double lat = location.getLatitude();

        List<Observable<List<InstitutionResult>>> merges = new ArrayList<Observable<List<InstitutionResult>>>();

        for (BaseApiClient api : this.apisByRegion.values()) {
            merges.add(api.searchInstitutionsNearby(lat, lng));
        }

        return Observable.zip(merges, new FuncN<List<InstitutionResult>>() {
            public List<InstitutionResult> call(Object... args) {

                List<InstitutionResult> results = new ArrayList<InstitutionResult>();

                for (Object item : args) {
                    if (item instanceof List && ((List) item).size() != 0 && ((List) item).get(0) instanceof InstitutionResult) {
                        List<InstitutionResult> institutions = (List<InstitutionResult>) item;
                        for (InstitutionResult institutionResult : institutions) {
                            results.add(institutionResult);
                        }
                    }
                }

                return results;
            }
        });
    }

}
