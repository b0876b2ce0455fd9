/*
 * Shows a status overlay dialog on an activity, announces its message to accessibility services,
 * and optionally dismisses it after a delay in seconds. showOverlay stores the new fragment in
 * overlayFragment and the posted dismiss task clears it, so the task acts on whichever overlay is
 * current when it runs.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class OverlayManager {

    /**
     * The overlay most recently shown; null after a delayed dismiss has run.
     */
    private DialogFragment overlayFragment;

    public void dismissDelayed(Double delay) {
        // The Handler binds to the calling thread's looper, so the call must come from a thread
        // that has one, such as the main thread.
        final Handler handler = new Handler();
        // Seconds become whole milliseconds by truncation: 1.5 gives 1500 and 0.0004 gives 0; a
        // null delay gives 0.
        int delayMs = delay == null ? 0 : Double.valueOf(delay * 1000).intValue();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is read when the task runs, so if a newer overlay was shown in the
                // meantime that one is dismissed; isAdded skips an overlay already removed.
                if (overlayFragment != null && overlayFragment.isAdded()) {
                    // Allowing state loss lets the dismissal go through even after the activity
                    // has saved its state.
                    overlayFragment.dismissAllowingStateLoss();
                    overlayFragment = null;
                }
            }
        }, delayMs);
    }

    // Show a success overlay and dismiss after the given delay (in seconds).
    public void showSuccess(AppCompatActivity activity, String message, Double delay) {
        showOverlay(activity, message, "success", delay);
    }

    // Show overlay with the given status ("success" or "waiting") and dismiss after the given delay
    // (in seconds).
    public void showOverlay(AppCompatActivity activity, String message, String status, Double delay) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        OverlayDialogFragment overlay = new OverlayDialogFragment();
        overlayFragment = overlay;
        overlay.status = status;
        overlay.message = message;
        overlay.show(fragmentManager, "OVERLAY_DIALOG");

        AccessibilityManager manager = (AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The message goes out as an announcement event only while accessibility is enabled, so a
        // screen reader can speak it.
        if (manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(getClass().getName());
            event.getText().add(message);
            manager.sendAccessibilityEvent(event);
        }
        // With no delay the overlay stays until dismissed elsewhere.
        if (delay != null) {
            dismissDelayed(delay);
        }
    }
}
