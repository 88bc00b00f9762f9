/*
 * Dialog button handler that dismisses its dialog, which does not fire a cancel listener. The
 * MainActivity argument is ignored.
 */
package app.listeners;

import android.content.DialogInterface;

import com.melsaro.emadanilive.MainActivity;

public class DismissDialogClickListener implements DialogInterface.OnClickListener {

    public DismissDialogClickListener(MainActivity mainActivity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
