/*
 * Serves the version lookup through one shared instance, created on the first getInstance call.
 */
package app.service;

import com.telbelio.corq.dao.model.CorqVersions;

import rx.Observable;

public class VersionService extends RegionalService {
    private static VersionService instance;

    protected VersionService() {
    }

    public static VersionService getInstance() {
        if (instance == null) {
            instance = new VersionService();
        }

        return instance;
    }

    public Observable<CorqVersions> getVersions() {
        // Uses the default region's client, as no region is passed in.
        return this.getDefaultApi().getVersions();
    }
}
