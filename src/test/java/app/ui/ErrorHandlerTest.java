/*
 * Checks which dialog ErrorHandler.reportError shows for three failures: HTTP 401, HTTP 503 and a
 * refused connection. Robolectric builds a real AppCompatActivity, and ShadowDialog hands back the
 * dialog the call showed. The assertDialog helper compares that dialog's title, message and
 * positive button text with the expected string resources.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telbelio.collegiatelink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    /**
     * setup() takes the activity through create, start and resume; JUnit builds a fresh test
     * instance, and so a fresh activity, for each test method.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /** Reports the error on a screen other than the launch screen; answers the dialog shown. */
    private AlertDialog report(Throwable error) {
        ErrorHandler.reportError(activity, error);
        // Takes the most recent dialog Robolectric recorded, so it must run right after
        // reportError. The cast fails if that dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static HttpException http(int code) {
        // The error response has an empty plain-text body, so only the status code differs between
        // cases.
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("text/plain"), "")));
    }

    private void assertDialog(AlertDialog dialog, int title, int message) {
        // The title is looked up by AppCompat's alertTitle id and the message by the platform
        // message id; the positive button must read the platform OK string.
        assertEquals(activity.getString(title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void unauthorizedShowsTheSignInDialog() {
        assertDialog(report(http(401)), R.string.err_unauthorized_title, R.string.err_unauthorized_message);
    }

    @Test
    public void serviceUnavailableShowsTheServerDownDialog() {
        assertDialog(report(http(503)), R.string.err_server_down_title, R.string.err_server_down_message);
    }

    @Test
    public void refusedConnectionShowsTheNetworkDialog() {
        assertDialog(report(new ConnectException("Failed to connect to /127.0.0.1:9")), R.string.err_network_failed_title, R.string.err_network_failed_message);
    }
}
