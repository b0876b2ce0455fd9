/*
 * Signs a user in through LoginActivity from end to end. The test restores and loads campus 101,
 * checks the URL the activity's WebView loaded, fetches the backend's token page directly to
 * obtain its redirect, and then gives that redirect to the WebView client as a page start. It then
 * waits for the activity to finish and checks the single login broadcast, the carried user, the
 * result code and the authenticated session.
 */
package com.telbelio.corq.mobile.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.dao.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.TestBackend;
import app.service.UserSession;
import app.ui.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void theSignInPagesCodeSignsTheUserIn() throws Exception {
        LaunchActivityTest.resetSession(101);
        // Blocks until the campus is loaded, because the sign-in URL the activity loads is built
        // from that campus's host.
        SessionManager.getInstance().loadInstitution().toBlocking().first();
        List<User> users = new ArrayList<>();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each user carried by a login broadcast, so the test can check that
                // exactly one was sent and that it is the right one.
                users.add((User) intent.getParcelableExtra("login-user"));
            }
        }, new IntentFilter("corq-user-logged-in"));

        // The WebView asked for the campus's sign-in page; the stand-in page answers with the
        // redirect that the WebView would follow (a Robolectric WebView loads nothing itself).
        WebView webView = activity.findViewById(R.id.login_web_view);
        String tokenUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://lakeshore.events-hub.example/mobileauthentication/token", tokenUrl);
        HttpURLConnection page = (HttpURLConnection) new URL(TestBackend.start().baseUrl()
                + "mobileauthentication/token?user=5001&host=" + Uri.parse(tokenUrl).getHost()).openConnection();
        // Redirects are not followed, so the Location header, which holds the URL the app has to
        // see, can still be read.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        // Calling onPageStarted directly plays the moment the WebView would begin loading the
        // redirect target.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);

        // The activity finishes only once sign-in completes, so this wait has to come before the
        // checks below.
        TestBackend.await(activity::isFinishing);
        assertEquals(1, users.size());
        assertEquals(Integer.valueOf(5001), users.get(0).getMemberId());
        assertEquals(1001, shadowOf(activity).getResultCode());
        assertEquals(true, UserSession.getInstance().isAuthenticated());
    }
}
