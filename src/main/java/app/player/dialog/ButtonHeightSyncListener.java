/*
 * One-shot layout listener. Once the container has been measured, it gives four buttons the
 * container's measured height.
 */
package app.player.dialog;

import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.melsaro.emadanilive.ui.player.PlayerFragment;

public class ButtonHeightSyncListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ConstraintLayout layout;
    public final Button buttonA;
    public final Button buttonB;
    public final Button buttonC;
    public final Button buttonD;

    public ButtonHeightSyncListener(PlayerFragment fragment, ConstraintLayout layout, Button buttonA, Button buttonB, Button buttonC, Button buttonD) {
        this.layout = layout;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
        this.buttonC = buttonC;
        this.buttonD = buttonD;
    }

    @Override
    public void onGlobalLayout() {
        // Removing itself first makes this run once; otherwise each later layout pass would call
        // setHeight again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // For example, a container measured at 120 px makes each of the four buttons 120 px tall.
        int totalHeight = layout.getMeasuredHeight();
        buttonA.setHeight(totalHeight);
        buttonB.setHeight(totalHeight);
        buttonC.setHeight(totalHeight);
        buttonD.setHeight(totalHeight);
    }
}
