/*
 * Holds the default button text and listeners for the DialogHelper dialogs: OK and Cancel. Each
 * getter returns a new listener, and both listeners only cancel the dialog. A subclass can
 * override a getter to change the text or the action.
 */
package app.ui;

import android.content.DialogInterface;

public class DialogOptions {
    public String getPositiveText() {
        return "OK";
    }

    public String getNegativeText() {
        return "Cancel";
    }

    public DialogInterface.OnClickListener getNegativeListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
    }

    public DialogInterface.OnClickListener getPositiveListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
    }
}
