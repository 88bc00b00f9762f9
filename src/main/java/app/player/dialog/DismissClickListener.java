/*
 * Dialog button listener whose only action, for any button, is dismissing the dialog it was
 * clicked in.
 */
package app.player.dialog;

import android.content.DialogInterface;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public
class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(PlayerFragment fragment) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
