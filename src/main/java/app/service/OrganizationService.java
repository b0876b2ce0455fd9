package app.service;

import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.dao.model.AbridgedEvent;
import com.telbelio.corq.dao.model.AbridgedOrganization;
import com.telbelio.corq.dao.model.Category;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.JoinResponse;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationAssociations;
import com.telbelio.corq.dao.model.OrganizationContactFormRequest;

import java.util.List;

import rx.Observable;

/**
 * Every method picks the client from the region, either the institution's or an explicit argument,
 * and forwards the call unchanged. An unregistered region makes getApi return null and the call
 * throw.
 */
public class OrganizationService extends RegionalService {

    public Observable<List<AbridgedOrganization>> getOrganizations(Institution institution, String token) {
        // The token is passed as a String, unlike the int ids.
        return this.getApi(institution.getRegion()).getOrganizations(institution.getId(), token);
    }

    /**
     * Refreshes and returns the memberships of the user behind the token.
     */
    public Observable<List<AbridgedOrganization>> getUserOrganizations(Institution institution, String token) {
        return this.getApi(institution.getRegion()).getUserOrganizations(institution.getId(), token);
    }

    public Observable<OrganizationAssociations> getOrganizationAssociations(int id, int institutionId, ApiRegion region, String token) {
        return this.getApi(region).getOrganizationAssociations(id, institutionId, token);
    }

    /**
     * Gets a list of organization categories by organization id
     *
     * @param institution the organization/institution to get categories
     * @return a list of categories
     */
    public Observable<List<Category>> getOrganizationCategories(Institution institution) {
        return this.getApi(institution.getRegion()).getOrganizationCategories(institution.getId());
    }

    /**
     * Gets an organization asynchronously
     *
     * @param id            the id of the organization
     * @param institutionId the id of the  institution
     * @param region        the region
     * @return the organization
     */
    public Observable<Organization> getOrganization(int id, int institutionId, ApiRegion region) {
        return this.getApi(region).getOrganization(id, institutionId);
    }

    public Observable<List<AbridgedEvent>> getOrganizationEvents(int id, int institutionId, ApiRegion region) {
        return this.getApi(region).getOrganizationEvents(id, institutionId);
    }

    public Observable<List<AbridgedOrganization>> getAbridgedOrganizations(Institution institution) {
        return this.getApi(institution.getRegion()).getAbridgedOrganizations(institution.getId());
    }

    public Observable<List<AbridgedOrganization>> searchOrganizations(Institution institution, String searchTerm) {
        return this.getApi(institution.getRegion()).searchOrganizations(institution.getId(), searchTerm);
    }

    public Observable<OrganizationContactFormRequest> submitContactForm(Institution institution, int organizationId, OrganizationContactFormRequest formRequest) {
        // The client takes organizationId before institution id, the reverse of this method's
        // parameter order.
        return this.getApi(institution.getRegion()).submitContactForm(organizationId, institution.getId(), formRequest);
    }

    public Observable<JoinResponse> joinOrganization(int organizationId, int institutionId, ApiRegion region, String token) {
        // The argument order matches the client: organization, then institution, then token.
        return this.getApi(region).joinOrganization(organizationId, institutionId, token);
    }

}
