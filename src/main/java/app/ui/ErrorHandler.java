/*
 * Turns a Throwable into a log entry plus an error dialog. Both public entry points fall back to
 * the application context when they get null, and log through logError, which writes to logcat and
 * to Crashlytics. Then resolveError picks a title, a message and a string error code from the
 * exception type or the HTTP status. showErrorDialog maps that code to button text and actions:
 * exit the app, open the store listing, open airplane settings, restart at LaunchActivity, or just
 * dismiss. A dialog appears only for a non-finishing AppCompatActivity, so the application-context
 * fallback logs but shows nothing.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telbelio.collegiatelink.R;
import com.telbelio.corq.mobile.AppController;
import com.telbelio.corq.mobile.navigation.LaunchActivity;
import com.telbelio.corq.mobile.utility.VersionOutOfDateException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;

import retrofit2.HttpException;
import retrofit2.Response;

public class ErrorHandler {

    /**
     * A non-empty title or message from the caller replaces the text that resolveError would
     * choose; the error code and the buttons still follow the error type.
     */
    public static void reportErrorWithMessage(Context context, String title, String message, Throwable error) {
        if (context == null) {
            context = AppController.getAppContext();
        }
        logError(context, error);
        resolveError(context, error, title, message);
    }

    public static void reportError(Context context, Throwable error) {
        if (context == null) {
            context = AppController.getAppContext();
        }
        // A null error returns here, after the context fallback but before any logging or dialog.
        if (error == null) {
            return;
        }
        logError(context, error);
        resolveError(context, error, null, null);
    }

    private static void resolveError(Context context, Throwable error, String title, String message) {
        String modalTitle = context.getString(R.string.err_internal_server_error_title);
        String modalMessage = context.getString(R.string.err_internal_server_error_message);
        // showErrorDialog has no special branch for this starting code, so an error that keeps it
        // gets an OK button that only dismisses.
        String errorCode = "err_service_unavailable";
        // Network connectivity fail errors
        String errorNoConnectivity = "err_no_connectivity";
        // These values must equal the literals that showErrorDialog compares against. A code that
        // matches none of them falls to its default branch, where OK only dismisses.
        String errorNonFatal = "err_nonfatal";
        String errorVersionOutOfDate = "err_version_check_fail";
        String errorUnauthorized = "err_unauthorized";


        if (error instanceof HttpException) {
            HttpException httpError = (HttpException) error;
            Response errorResponse = httpError.response();
            // Without a response there is no status to read, so the default internal-server-error
            // text is kept with the non-fatal code.
            if (errorResponse != null) {
                // For example, status 401 gives the unauthorized text and err_unauthorized, and
                // inside LaunchActivity that code yields Restart and Close buttons.
                switch (errorResponse.code()) {
                    case 400:
                        // NOTE consider being more specific with copy
                        modalTitle = context.getString(R.string.err_bad_params_title);
                        modalMessage = context.getString(R.string.err_bad_params_message);
                        errorCode = errorNonFatal;
                        break;
                    case 401:
                        modalTitle = context.getString(R.string.err_unauthorized_title);
                        modalMessage = context.getString(R.string.err_unauthorized_message);
                        errorCode = errorUnauthorized;
                        break;
                    case 403:
                        modalTitle = context.getString(R.string.err_community_disabled_title);
                        modalMessage = context.getString(R.string.err_community_disabled_message);
                        errorCode = errorNonFatal;
                        break;
                    // 422 reuses the same text and code as 400.
                    case 422:
                        modalTitle = context.getString(R.string.err_bad_params_title);
                        modalMessage = context.getString(R.string.err_bad_params_message);
                        errorCode = errorNonFatal;
                        break;
                    case 423:
                        modalTitle = context.getString(R.string.err_portal_disabled_title);
                        modalMessage = context.getString(R.string.err_portal_disabled_message);
                        errorCode = errorNonFatal;
                        break;
                    case 500:
                        modalTitle = context.getString(R.string.err_internal_server_error_title);
                        modalMessage = context.getString(R.string.err_internal_server_error_message);
                        errorCode = errorNonFatal;
                        break;
                    // 503 changes only the text. errorCode stays err_service_unavailable, so the
                    // dialog just dismisses.
                    case 503:
                        modalTitle = context.getString(R.string.err_server_down_title);
                        modalMessage = context.getString(R.string.err_server_down_message);
                        break;
                    // An unlisted status such as 404 keeps the default internal-server-error text
                    // but is marked non-fatal.
                    default:
                        errorCode = errorNonFatal;
                        break;
                }
            } else {
                errorCode = errorNonFatal;
            }
        } else if (error instanceof IOException) {
            // The order of checks matters: a connect failure wins over a timeout. Each test looks
            // at the exception itself and only one level of its cause.
            IOException ioException = (IOException) error;
            // OkHttp throws these types itself; other layers wrap them as the cause.
            if (ioException instanceof ConnectException || ioException.getCause() instanceof ConnectException) {
                // can't connect to server
                modalTitle = context.getString(R.string.err_network_failed_title);
                modalMessage = context.getString(R.string.err_network_failed_message);
                errorCode = errorNoConnectivity;
            } else if (ioException.getCause() instanceof UnknownHostException) {
                // When the cause is an UnknownHostException, the title and message come from the
                // helpers, which choose between airplane-mode, no-wifi and network-failed text.
                modalTitle = getNetworkErrorTitle(context);
                modalMessage = getNetworkErrorMessage(context);
                errorCode = errorNoConnectivity;
            } else if (ioException instanceof InterruptedIOException || ioException.getCause() instanceof  InterruptedIOException) {
                // distinguish a timeout from other interruptions
                if (ioException.getMessage() != null && ioException.getMessage().contains("timeout")) {
                    // socket timeout
                    modalTitle = context.getString(R.string.err_connection_timeout_title);
                    // Reached only when the message contains "timeout". For example, an
                    // InterruptedIOException whose message is "timeout" gets the timeout text and
                    // err_no_connectivity.
                    modalMessage = context.getString(R.string.err_connection_timeout_message);
                    errorCode = errorNoConnectivity;
                } else {
                    // An interruption with a null message, or one without "timeout", keeps the
                    // default text and is marked non-fatal.
                    errorCode = errorNonFatal;
                }
            } else if (error instanceof UnknownHostException) {
                // can't resolve host because of poor or no connectivity at all
                modalTitle = getNetworkErrorTitle(context);
                // UnknownHostException is itself an IOException, so an unwrapped one is caught
                // here.
                modalMessage = getNetworkErrorMessage(context);
                errorCode = errorNoConnectivity;
            } else {
                errorCode = errorNonFatal;
            }
        } else if (error instanceof UnknownHostException) {
            // can't resolve host because of poor or no connectivity at all
            if (AppController.isAirplaneModeOn()) {
                modalTitle = context.getString(R.string.err_airplane_mode_on_title);
                modalMessage = context.getString(R.string.err_airplane_mode_on_message);
                errorCode = errorNoConnectivity;
            } else if (AppController.isNetworkConnected()) {
                modalTitle = context.getString(R.string.err_server_down_title);
                modalMessage = context.getString(R.string.err_server_down_message);
            } else {
                modalTitle = context.getString(R.string.err_no_wifi_title);
                modalMessage = context.getString(R.string.err_no_wifi_message);
                errorCode = errorNoConnectivity;
            }
        } else if (error instanceof VersionOutOfDateException) {
            // err_version_check_fail makes the dialog's OK button open the store listing and then
            // exit.
            modalTitle = context.getString(R.string.err_version_out_of_date_title);
            modalMessage = context.getString(R.string.err_version_out_of_date_message);
            errorCode = errorVersionOutOfDate;
        } else {
            // Any other Throwable, including unchecked exceptions, keeps the default text and is
            // marked non-fatal.
            errorCode = errorNonFatal;
        }

        // Show default error message and title if a custom one isn't specified
        if (message == null || message.isEmpty()) {
            // An empty string counts as absent, the same as null, so the chosen default text is
            // used.
            message = modalMessage;
        }
        if (title == null || title.isEmpty()) {
            title = modalTitle;
        }
        showErrorDialog(context, title, message, errorCode);
    }


    /**
     * First tries the store app's market: scheme. When no activity handles it,
     * ActivityNotFoundException switches to the web listing. In both cases exitApp follows.
     */
    private static void openPlayStore(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + AppController.packageName)));
        } catch (ActivityNotFoundException exception) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + AppController.packageName)));
        }
        exitApp(context);
    }

    /**
     * The log tag is the context's class name, so the application-context fallback logs under the
     * application class. The stack trace is printed as one array string. recordException sends the
     * error to Crashlytics without crashing the app.
     */
    public static void logError(Context context, Throwable error) {
        Log.e(context.getClass().getSimpleName(), String.format("Error: %s %s",
                error.getLocalizedMessage(), Arrays.toString(error.getStackTrace())));
        FirebaseCrashlytics.getInstance().recordException(error);
    }

    /**
     * Airplane mode is checked first. With no network connection the no-wifi text is returned, and
     * otherwise the network-failed text.
     */
    private static String getNetworkErrorMessage(Context context) {
        // Check for flight mode
        if (AppController.isAirplaneModeOn()) {
            return context.getString(R.string.err_airplane_mode_on_message);
        }

        // Check connectivity
        if (!AppController.isNetworkConnected()) {
            return context.getString(R.string.err_no_wifi_message);
        }

        // Check the network connection
        if (!AppController.isNetworkConnected()) {
            return context.getString(R.string.err_network_failed_message);
        }

        return context.getString(R.string.err_network_failed_message);
    }

    /**
     * Runs the same checks in the same order as getNetworkErrorMessage, so the title and the
     * message always describe the same case.
     */
    private static String getNetworkErrorTitle(Context context) {
        // Check for flight mode
        if (AppController.isAirplaneModeOn()) {
            return context.getString(R.string.err_airplane_mode_on_title);
        }

        // Check connectivity
        if (!AppController.isNetworkConnected()) {
            return context.getString(R.string.err_no_wifi_title);
        }

        // Check the network connection
        if (!AppController.isNetworkConnected()) {
            return context.getString(R.string.err_network_failed_title);
        }

        return context.getString(R.string.err_network_failed_title);
    }

    /**
     * Starts LaunchActivity with CLEAR_TOP and CLEAR_TASK. It is reached only from a dialog that
     * was shown in a LaunchActivity.
     */
    private static void restartApp(Context context) {
        Intent i = new Intent(context, LaunchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * If the device has no airplane-mode settings screen, the general settings screen opens
     * instead.
     */
    private static void openAirplaneSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * The defaults set below are an OK button that exits the app. The branches that follow keep
     * that exit action only for some codes in LaunchActivity, and only for err_version_check_fail
     * outside it.
     */
    private static void showErrorDialog(Context context, String title, String message, String errorCode) {
        // Default no specified context to application's context
        final Context dialogContext = context != null ? context : AppController.getAppContext();
        // Default dialog action is to exit
        DialogInterface.OnClickListener dialogPositiveBtnOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exitApp(dialogContext);
            }
        };
        DialogInterface.OnClickListener dialogNegativeBtnOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // A null neutral listener means a one-button dialog. The -1 text is then never passed to
        // the builder.
        DialogInterface.OnClickListener dialogNeutralBtnOnClickListener = null;
        // Default text of positive button with string value
        int positiveBtnStringValue = android.R.string.ok;
        // Default text of neutral button with string value
        int neutralBtnStringValue = -1;

        // Override default actions and button text for specific error codes
        if (errorCode != null) {
            // The literals here must match the codes that resolveError produces.
            if (errorCode.equals("err_version_check_fail")) {
                dialogPositiveBtnOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openPlayStore(dialogContext);
                    }
                };
            } else if (errorCode.equals("err_no_connectivity")) {
                // Only in LaunchActivity does a connectivity error offer the settings path.
                // Elsewhere OK only dismisses, so the user stays on the current screen.
                if (context instanceof LaunchActivity) {
                    positiveBtnStringValue = R.string.action_settings;
                    dialogNeutralBtnOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openAirplaneSettings(dialogContext);
                        }
                    };
                    neutralBtnStringValue = R.string.action_close;
                } else {
                    dialogPositiveBtnOnClickListener = dialogNegativeBtnOnClickListener;
                }
            } else if (errorCode.equals("err_security_provider_out_of_date")) {
                // In LaunchActivity the single button reads Close and keeps the default exit
                // action.
                if (context instanceof LaunchActivity) {
                    positiveBtnStringValue = R.string.action_close;
                } else {
                    dialogPositiveBtnOnClickListener = dialogNegativeBtnOnClickListener;
                }
            } else if (errorCode.equals("err_unauthorized")) {
                // In LaunchActivity the dialog offers Restart, which relaunches, and Close, which
                // exits. Elsewhere OK only dismisses.
                if (context instanceof LaunchActivity) {
                    positiveBtnStringValue = R.string.action_restart;
                    dialogNeutralBtnOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            restartApp(dialogContext);
                        }
                    };
                    neutralBtnStringValue = R.string.action_close;
                } else {
                    dialogPositiveBtnOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                }
            } else {
                // This branch covers err_nonfatal, err_service_unavailable and any other code, and
                // each gets an OK button that only dismisses.
                dialogPositiveBtnOnClickListener = dialogNegativeBtnOnClickListener;
            }
        } else {
            dialogPositiveBtnOnClickListener = dialogNegativeBtnOnClickListener;
        }

        // No dialog is shown for a context that is not an AppCompatActivity, or for an activity
        // that is finishing.
        if (dialogContext instanceof AppCompatActivity) {
            if (!((AppCompatActivity)dialogContext).isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext)
                        .setTitle(title)
                        .setMessage(message);
                // With a neutral listener set, the button labelled positiveBtnStringValue runs
                // that listener, and the one labelled neutralBtnStringValue runs
                // dialogPositiveBtnOnClickListener. For example, a connectivity error in
                // LaunchActivity gives a Settings button that opens settings and a Close button
                // that exits.
                if (dialogNeutralBtnOnClickListener != null) {
                    builder.setNegativeButton(neutralBtnStringValue, dialogPositiveBtnOnClickListener);
                    builder.setPositiveButton(positiveBtnStringValue, dialogNeutralBtnOnClickListener);
                } else {
                    builder.setPositiveButton(positiveBtnStringValue, dialogPositiveBtnOnClickListener);
                }
                builder.show();
            }
        }
    }

    /**
     * Acts only on a non-finishing AppCompatActivity: it finishes the activity, then
     * System.exit(0) ends the whole process. With any other context it does nothing.
     */
    private static void exitApp(Context context) {
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)context;
            if (!activity.isFinishing()) {
                activity.finish();
                System.exit(0);
            }
        }
    }
}
