/*
 * Runs an institution's single sign-on page in a WebView and turns the returned authorization code
 * into a signed-in user. onCreate clears cookies and loads the institution's token URL, and the
 * inner WebViewClient watches each page start for a redirect to the local callback address that
 * carries "code=". The code goes to fetchUser, which authenticates it off the main thread; on
 * success finishWithUser returns the user as the activity result, broadcasts it locally, records
 * analytics and closes the screen. HTTP auth challenges and SSL errors met during the flow are
 * shown in dialogs, and onStop stops loading and drops any pending authentication.
 */
package com.telbelio.corq.mobile.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.Institution;
import com.telbelio.corq.dao.model.User;
import com.telbelio.corq.service.AnalyticsEvent;
import com.telbelio.corq.service.AnalyticsProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.DialogHelper;
import app.ui.ErrorHandler;
import util.DeviceHelper;
import app.ui.SessionManager;
import app.service.UserSession;
import analytics.AnalyticsService;
import rx.android.schedulers.AndroidSchedulers;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity {

    static {
        // Lets AppCompat inflate vector drawables from resources on API levels without native
        // vector support; it runs once when the class loads, before any instance creates its
        // views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private WebView mWebView;
    private SessionManager institutionManager;
    private UserSession userService;
    /**
     * Read from the session manager in onCreate; it is used for the authentication request, the
     * SSL error log and the analytics property.
     */
    private Institution institution;
    private ProgressBar progressBar;
    private String hostName;
    /**
     * Set only when both the institution and its host name are present, and reused by the refresh
     * menu item to restart the login.
     */
    private String tokenUrl;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Holds the in-flight authentication request so onStop can unsubscribe from it.
     */
    private Subscription subscription;

    private class LoginWebViewClient extends WebViewClient{
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Progress is shown on every page start and hidden here, so each redirect in the
            // sign-on chain briefly shows the bar.
            hideProgress();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();
            if (hostName.contains("collegiatelink.net")) {
                hostName.replace("collegiatelink.net", "telbelio.com");
            }

            // Detects the redirect that ends the sign-on flow: the text after "code=" in that URL
            // is the authorization code, so a URL ending in "?code=abc123" splits into two parts
            // and the second, "abc123", is sent to fetchUser.
            final String stringSeparator = "code=";
            if ((url.contains("http://localhost:8000")) && (url.contains(stringSeparator))) {
                String[] queryStrings = url.split(stringSeparator);
                String authCode = queryStrings[1];
                if (authCode != null) {
                    Log.d(logTag, "I HAZ THE GOLDEN TICKET!!!");
                    fetchUser(authCode);

                    // Stops the callback URL from loading and shows a blank page in its place, so
                    // the WebView does not try to render that address while authentication runs.
                    mWebView.stopLoading();
                    // Load an empty page in place of the redirect target
                    mWebView.loadData("<html><title></title><body></body><html>", "text/html", "utf-8");
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Hides the progress bar so a failed load does not leave the spinner showing
            // indefinitely.
            hideProgress();
        }

        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                              String host, String realm) {
            // Overrides the WebViewClient method by signature even without the annotation, so
            // challenges from the sign-on host reach the credentials dialog.
            showAuthDialog(handler, host, realm);

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            hideProgress();
            // Log the error
            Log.e("SSOLogin", String.format("SSL Error occurred for communityID: %d name: %s url: %s error: %s", institution.getId(), institution.getName(), error.getUrl(), error.toString()));

            showSslErrorDialog(handler, error);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            hideProgress();
        }
    }

    /**
     * The handler stays waiting until one of the two buttons calls proceed or cancel, so the
     * WebView resumes only after the user answers.
     */
    private void showAuthDialog(final HttpAuthHandler handler, String host, String realm) {
        // Parse auth dialog view and inflate it
        LayoutInflater inflater = LayoutInflater.from(this);
        View authDialogView = inflater.inflate(R.layout.dialog_auth_challenge, null);

        // Set held references to auth dialog view elements
        TextView dialogDescription = authDialogView.findViewById(R.id.auth_description);
        final EditText dialogUsername = authDialogView.findViewById(R.id.auth_username);
        final EditText dialogPassword = authDialogView.findViewById(R.id.auth_password);

        // Set auth dialog description
        if (host != null) {
            // Without a host the description view keeps whatever text the layout gives it.
            String description = String.format(getString(R.string.auth_challenge_description), host);
            dialogDescription.setText(description);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // set authDialogView
        alert.setView(authDialogView);

        // set login button
        alert.setPositiveButton(getString(R.string.login_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Use credentials to authenticate against auth handler
                String username = dialogUsername.getText().toString();
                String password = dialogPassword.getText().toString();
                if (handler != null) {
                    // Passes the typed credentials back to the WebView, which retries the request
                    // with them.
                    handler.proceed(username, password);
                }
            }
        });

        // set cancel button
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (handler != null) {
                    handler.cancel();
                }
                // After cancelling, the user gets an info dialog explaining that the challenge was
                // cancelled.
                showUnauthorizedError();
            }
        });

        alert.show();
    }

    private void showSslErrorDialog(final SslErrorHandler handler, SslError error) {
        androidx.appcompat.app.AlertDialog sslAlert = new androidx.appcompat.app.AlertDialog.Builder(this).create();

        // get error message
        String errorMessage = "";
        // Maps the primary SSL error to a user message; SSL_DATE_INVALID and SSL_EXPIRED share one
        // message, and any unlisted code gets the generic unknown message.
        switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID:
                errorMessage = getString(R.string.ssl_err_expired_not_yet_valid_message);

                break;
            case SslError.SSL_EXPIRED:
                errorMessage = getString(R.string.ssl_err_expired_not_yet_valid_message);
                break;
            case SslError.SSL_IDMISMATCH:
                errorMessage = getString(R.string.ssl_err_hostname_message);
                break;
            case SslError.SSL_INVALID:
                errorMessage = getString(R.string.ssl_err_invalid_message);
                break;
            case SslError.SSL_UNTRUSTED:
                errorMessage = getString(R.string.ssl_err_untrusted_message);
                break;
            default:
                errorMessage = getString(R.string.ssl_err_unknown_message);
                break;
        }
        // Every message ends with the shared not-secure notice, joined by a single space.
        errorMessage += " " + getString(R.string.ssl_err_not_secure_continue);

        // set alert
        sslAlert.setTitle(getString(R.string.ssl_err_title));
        sslAlert.setMessage(errorMessage);
        sslAlert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v("SSOLogin", "User encountered a SSL certificate error trying to authenticate to their campus.");
                // The only button cancels the handler, so the page with the certificate error is
                // not loaded from this dialog.
                handler.cancel();
            }
        });
        sslAlert.show();
    }

    private void finishWithUser(User user) {
        // Pass our result back and finish
        Intent resultIntent = new Intent();
        resultIntent.putExtra("login-user", user);
        // The caller receives result code 1001 with the user under the "login-user" extra, the
        // same key the broadcast uses.
        setResult(1001, resultIntent);

        // Broadcast that a user has logged in
        Intent broadcastIntent = new Intent("corq-user-logged-in");
        broadcastIntent.putExtra("login-user", user);
        // Other components listening for "corq-user-logged-in" in this process learn of the login
        // without holding a reference to this activity.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        AnalyticsService analyticsService = AnalyticsService.getInstance();
        analyticsService.setUser(user);

        Map<String, String> properties = new HashMap<>();
        properties.put
                (
                        AnalyticsProperty.InstitutionName.toString(),
                        institution.getName()
                );
        // Sets the analytics user first so the LoggedIn event, tagged with the institution name,
        // is attributed to that user.
        analyticsService.trackEventWithProperties(AnalyticsEvent.LoggedIn, properties);
        // Finishing last ensures the result and broadcast are already set before the activity
        // closes.
        finish();
    }

    private void showUnauthorizedError() {
        DialogHelper.showInfoDialog(this, getString(R.string.err_unauthorized_title), getString(R.string.auth_challenge_cancelled));
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    public void clearCookies(Context context) {

        // From API 22 cookies are removed and flushed through CookieManager; older devices use
        // CookieSyncManager to sync the removal of both persistent and session cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(logTag, "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Log.d(logTag, "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void fetchUser(String userToken) {
        // Authentication runs on the IO scheduler and results arrive on the main thread, so
        // dialogs and finishWithUser can touch the UI; if no result comes within 30 seconds the
        // timeout sends a TimeoutException to onError.
        subscription =  userService.authenticate(this.institution, userToken)
                .subscribeOn(Schedulers.io())
                .timeout(30L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Falls back to a fixed message because the throwable's localized message
                        // can be null.
                        Log.d(logTag, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "LoginActivity: Error occurred while trying to get fetch user details");

                        ErrorHandler.reportError(LoginActivity.this, e);
                    }

                    @Override
                    public void onNext(User user) {
                        // A null user means the request finished without a matching account, so
                        // the user sees a not-found dialog and the screen stays open.
                        if (user != null) {
                            finishWithUser(user);
                        } else {
                            Log.e(logTag, "Corq was unable to fetch user details for this user.");
                            DialogHelper.showInfoDialog(LoginActivity.this, getString(R.string.err_user_not_found_title), getString(R.string.err_user_not_found_message));

                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish after the default back handling so the activity closes even if
        // super.onBackPressed did not finish it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.login_activity_title));
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            // Tints the standard back arrow white to match the white toolbar title.
            Drawable upArrow = ResourcesCompat.getDrawable(getResources(), androidx.appcompat.R.drawable.abc_ic_ab_back_material, null);
            if (upArrow != null) {
                upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        institutionManager = SessionManager.getInstance();
        userService = UserSession.getInstance();

        progressBar = this.findViewById(R.id.main_progress_bar);
        // The bar is shown before the first load starts; if nothing is loaded because the
        // institution or host name is missing, it stays visible.
        progressBar.setVisibility(View.VISIBLE);
        mWebView = findViewById(R.id.login_web_view);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The client must be set before loadUrl so the first page start is already watched for the
        // callback redirect.
        mWebView.setWebViewClient(new LoginWebViewClient());
        // Pages are not served from cache, so each login attempt fetches the sign-on pages fresh.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Hardware layering is used from KitKat on; older versions render the WebView in software.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Clear Cookies
        clearCookies(this);

        institution = institutionManager.getInstitution();

        // Get URL from institution, and load it
        if (institution != null) {
            hostName = institution.getHostName();

            if (hostName != null) {

                tokenUrl = "https://" + hostName + "/mobileauthentication/token";

                mWebView.loadUrl(tokenUrl);
            }
        }

        // Only non-tablets should be in portrait orientation
        if (!DeviceHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // Clearing first keeps items from appearing twice when the menu is rebuilt.
            menu.clear();
        }
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.sign_in_navigation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Reloading the token URL restarts the sign-on flow from its first page.
            case R.id.navigation_refresh: {
                Log.d(logTag, "Refresh filter button");
                mWebView.loadUrl(tokenUrl);
                break;
            }

            default: {
                // Items not handled here go to the default handling, which reports whether it
                // consumed them.
                return super.onOptionsItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops any page still loading when the activity leaves the screen, and unsubscribing
        // keeps a late authentication result from reaching finishWithUser after the stop.
        mWebView.stopLoading();

        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
