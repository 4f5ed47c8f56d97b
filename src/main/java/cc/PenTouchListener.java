package cc;

import android.view.MotionEvent;
import android.view.View;

import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout;

public final class PenTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only reads the layout's static state; the touch is never consumed.
        int p = PenEditingLayout.currentPenIndex;
        // Returning false lets the view's other touch handling still run.
        return false;
    }
}
