/*
 * Shows a contact form for one organization and sends the answers to the server. onCreate reads
 * the form definition from the bundled asset contactForm.json and parses it with Gson. It then
 * gives the form, an empty FormResponses and the organization from the intent to
 * ContactFormAdapter. The Send menu item runs submitForm, which validates the adapter's responses,
 * shows or clears the error summary, builds a request and submits it through OrganizationService
 * off the main thread. On a non-null reply the screen reports RESULT_OK, records an analytics
 * event and closes. RsvpListener callbacks from the header rows become accessibility
 * announcements.
 */
package com.telbelio.corq.mobile.organization;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Organization;
import com.telbelio.corq.dao.model.OrganizationContactFormRequest;
import com.telbelio.corq.dao.model.rsvp.Form;
import com.telbelio.corq.dao.model.rsvp.FormResponses;
import com.telbelio.corq.dao.model.rsvp.FormUISchema;
import com.telbelio.corq.dao.model.validation.FormValidationResult;
import com.telbelio.corq.mobile.serializer.FormUISchemaSerializer;
import com.telbelio.corq.service.AnalyticsEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.service.InstitutionService;
import app.service.OrganizationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import app.rsvp.form.RsvpListener;

import app.ui.SessionManager;
import app.ui.ErrorHandler;
import util.DeviceHelper;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;
import validation.FormValidator;
import analytics.AnalyticsService;

public class ContactOrganizationActivity extends AppCompatActivity implements RsvpListener {

    final String logTag = getClass().getSimpleName();

    OrganizationService organizationService;
    InstitutionService institutionService;
    SessionManager sessionManager;

    RecyclerView contactRecyclerView;
    private ContactFormAdapter contactAdapter;
    ProgressBar progressBar;

    /**
     * Guards against a second submission while one is in flight; set in sendContactRequest and
     * cleared in onCompleted or onError.
     */
    private boolean isSubmitting;
    private Subscription requestSubscription;

    Organization organization;
    Form form;
    FormResponses formResponses;

    String formJson;
    /**
     * Order matters: buildContactRequest sends the position of the chosen subject as subjectIndex.
     * For example, "Reporting a Concern" gives 3, and a subject that matches no entry exactly
     * gives -1.
     */
    String[] subjectOptions = new String[] {
            "Other",
            "Interested in Getting Involved",
            "Inquiring About an Upcoming Event",
            "Reporting a Concern",
            "Media or Publicity Inquiry",
            "Opportunity to Collaborate"
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_organization);

        organizationService = new OrganizationService();
        institutionService = new InstitutionService();
        sessionManager = SessionManager.getInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // organization can stay null when the extra is absent; the adapter and onMessageShown
            // then fall back to "this organization", and submitForm sends nothing.
            organization = intent.getParcelableExtra("Organization");
        }

        // A missing asset gives null JSON, Gson returns null for null input, and any parse
        // exception is only logged. So form can be null, and the adapter then shows just its
        // header row.
        formJson = loadFormJson(this);
        // FormUISchema is handled by FormUISchemaSerializer instead of Gson's default reflective
        // mapping; serializeNulls only affects output when writing JSON.
        Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapter(FormUISchema.class, new FormUISchemaSerializer()).create();
        try {
            form = gson.fromJson(formJson, Form.class);
        } catch (Exception ex) {
            Log.d(logTag, "Error parsing json: " + ex.getLocalizedMessage());
        }

        // Passed to the adapter, which keeps this instance, so the answers entered in the rows are
        // collected here.
        formResponses = new FormResponses();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.contact_organization_title));
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            // The appcompat clear icon, tinted white, replaces the usual up arrow; pressing it
            // reaches onOptionsItemSelected as android.R.id.home.
            Drawable icon = ResourcesCompat.getDrawable(getResources(),
                    androidx.appcompat.R.drawable.abc_ic_clear_material, null);
            if (icon != null) {
                icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(icon);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        contactRecyclerView = findViewById(R.id.contact_org_recycler_view);
        contactRecyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        contactRecyclerView.setLayoutManager(manager);

        contactAdapter = new ContactFormAdapter(this, organization, form, formResponses);
        // Set before setAdapter so the summary and message holders, which receive the listener
        // when created, are not built with a null one.
        contactAdapter.setListener(this);
        contactRecyclerView.setAdapter(contactAdapter);

        progressBar = findViewById(R.id.contact_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        // Phones are locked to portrait; tablets keep free rotation.
        if (!DeviceHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Clearing first stops the items from being added twice when the menu is rebuilt.
            menu.clear();
        }
        getMenuInflater().inflate(R.menu.activity_contact_org, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // The close button takes the same path as the system back button.
                onBackPressed();
                return true;
            }
            case R.id.contact_org_menu_send: {
                Log.d(logTag, "Send button tapped");
                submitForm();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sendItem = menu.findItem(R.id.contact_org_menu_send);
        if (sendItem != null) {
            // Gives the Send action a spoken label for screen readers.
            MenuItemCompat.setContentDescription(sendItem, getString(R.string.contact_org_send_desc));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Validates the adapter's responses against the parsed form; submitForm treats a null result
     * as valid.
     */
    private FormValidationResult validateForm() {
        FormValidator validator = new FormValidator();
        FormResponses responses = contactAdapter.getFormResponses();
        return validator.validate(this.form, responses);
    }

    /**
     * Needs a non-null organization, which submitForm checks before calling. Answers are read
     * under the question ids Subject1 and Body2 and cast to String, so a non-string answer there
     * throws ClassCastException; a null answer leaves that field unset.
     */
    private OrganizationContactFormRequest buildContactRequest(FormResponses formResponses) {
        OrganizationContactFormRequest contactFormRequest = new OrganizationContactFormRequest();
        contactFormRequest.setOrganizationId(organization.getId());

        String subject = (String)formResponses.getResponseForQuestion("Subject1");
        String body = (String)formResponses.getResponseForQuestion("Body2");
        if (subject != null) {
            contactFormRequest.setSubject(subject);
            List <String> subjectOptionsList = Arrays.asList(subjectOptions);
            int subjectIndex = subjectOptionsList.indexOf(subject);
            contactFormRequest.setSubjectIndex(subjectIndex);
        }

        if (body != null) {
            contactFormRequest.setBody(body);
        }

        // Sender details are the device IP address from DeviceHelper and the http.agent system
        // property, which is null when the platform does not set it.
        String ipAddress = DeviceHelper.getIpAddress(true);
        contactFormRequest.setSenderIpAddress(ipAddress);
        String userAgent = System.getProperty("http.agent");
        contactFormRequest.setSenderUserAgent(userAgent);

        return contactFormRequest;
    }

    // Accessibility reader will speak the given message
    private void announceForAccessibility(String message) {
        // When accessibility is off the method returns without building an event, so callers need
        // not check first.
        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!accessibilityManager.isEnabled()) {
            return;
        }

        // Construct an accessibility event for the custom message
        AccessibilityEvent event = AccessibilityEvent.obtain();
        // TYPE_ANNOUNCEMENT asks the screen reader to speak the text; the class and package name
        // tag this activity as the source.
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setClassName(getClass().getName());
        event.setPackageName(getPackageName());
        event.getText().add(message);
        accessibilityManager.sendAccessibilityEvent(event);
    }

    @Override
    public void onMessageShown(String message) {
        // The message argument is not used; the announcement is rebuilt as the screen title, a
        // space and the organization name, falling back to "this organization".
        String organizationName = "this organization";
        if (organization != null) {
            organizationName = organization.getName();
        }

        String accessibilityMessage = getString(R.string.contact_organization_title) + " " + organizationName;
        announceForAccessibility(accessibilityMessage);
    }

    /**
     * This RSVP callback and the three below are left empty on this screen.
     */
    @Override
    public void onAllowSubmit() {}

    @Override
    public void onWaitlistRequired() {}

    @Override
    public void onWithinGuestLimit() {}

    @Override
    public void onUnchanged() {}

    @Override
    public void onErrorSummary(String message) {
        // Speaks the error summary text passed up from the summary row.
        announceForAccessibility(message);
    }

    /**
     * Reads the whole asset into a buffer sized by available() with a single read, decodes it as
     * UTF-8 and logs it. On IOException it returns null, which onCreate passes on to Gson.
     */
    public String loadFormJson(Context context) {
        String json;
        try {
            InputStream is = context.getAssets().open("contactForm.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        Log.d(logTag, "Form JSON: " + json);
        return json;
    } // loadFormJson

    public void submitForm() {
        // Validation decides two things: the adapter header and whether a request is sent. An
        // invalid result becomes the error summary, and the list scrolls to position 0, where that
        // row sits. A null or valid result clears the header, and the request goes out only if the
        // organization is also known.
        boolean valid = true;

        // Validate form
        FormValidationResult validationResult = validateForm();
        if (validationResult != null && !validationResult.isValid()) {
            valid = false;
            contactAdapter.setValidationResult(validationResult);
            contactRecyclerView.scrollToPosition(0);
        } else {
            valid = true;
            contactAdapter.setValidationResult(null);
        }

        if (valid && organization != null) {
            OrganizationContactFormRequest request =
                    buildContactRequest(contactAdapter.getFormResponses());
            sendContactRequest(request);
        }
    }

    private void sendContactRequest(OrganizationContactFormRequest request) {
        // Calls made while isSubmitting is true are ignored, so repeated Send taps during a
        // request send only one.
        if (!isSubmitting) {
            isSubmitting = true;
            progressBar.setVisibility(View.VISIBLE);
            // Kept as a final reference so the subscriber can report errors and close the screen.
            final AppCompatActivity activity = this;
            // The request runs on the IO scheduler and its callbacks return on the main thread,
            // where they change the progress bar and finish the activity.
            requestSubscription = organizationService.submitContactForm(
                    this.sessionManager.getInstitution(), this.organization.getId(), request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<OrganizationContactFormRequest>() {
                        @Override
                        public void onCompleted() {
                            isSubmitting = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressBar.setVisibility(View.GONE);
                            isSubmitting = false;
                            ErrorHandler.reportError(activity, e);
                        }

                        @Override
                        public void onNext(OrganizationContactFormRequest response) {
                            progressBar.setVisibility(View.GONE);
                            // Only a non-null reply counts as success; a null one hides the
                            // progress bar and leaves the screen open, with isSubmitting then
                            // cleared by onCompleted.
                            if (response != null) {
                                // RESULT_OK is set before finish so the calling screen sees the
                                // success.
                                setResult(RESULT_OK);

                                AnalyticsService analyticsService = AnalyticsService.getInstance();
                                analyticsService.trackEvent(AnalyticsEvent.ContactOrganization);

                                activity.finish();
                            }
                        }
                    });
        }
    }

} // End of ContactOrganizationActivity
