/*
 * Shows alert dialogs, but only when the given context is an AppCompatActivity that is not
 * finishing; in every other case the methods return without showing anything. Button text and
 * click listeners come from a DialogOptions.
 */
package app.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Provides a simpler wrapper for displaying dialogs
 */

public class DialogHelper {

    public static void showConfirmDialog(final Context context, final String title, final String message,
                                         final DialogOptions options) {

        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity)context).isFinishing()) {
                // Because the dialog is not cancelable, back and outside taps do nothing, so only
                // the two buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false);
                builder.setPositiveButton(options.getPositiveText(), options.getPositiveListener());
                builder.setNegativeButton(options.getNegativeText(), options.getNegativeListener());
                builder.create().show();
            }
        }
    }

    public static void showInfoDialog(final Context context, final String title, final String message) {
        // The default DialogOptions gives a single OK button whose listener only cancels the
        // dialog.
        showCancelableInfoDialog(context, title, message, new DialogOptions());
    }

    public static void showCancelableInfoDialog(final Context context, final String title, final String message,
                                                final DialogOptions options) {

        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity)context).isFinishing()) {
                // Unlike the confirm dialog, this one closes on back or an outside tap, and it has
                // no negative button.
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true);
                builder.setPositiveButton(options.getPositiveText(), options.getPositiveListener());
                builder.create().show();
            }
        }
    }
}
