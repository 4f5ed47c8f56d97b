package cc;

import android.view.MotionEvent;
import android.view.View;

public final class PenTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch is never consumed: returning false lets the view's other touch handling run.
        return false;
    }
}
