/*
 * Dialog button that only dismisses its dialog; the fragment argument is accepted but not stored.
 */
package app.player.dialog;

import android.content.DialogInterface;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener(PlayerFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
