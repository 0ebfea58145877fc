/*
 * Runs an action once a touch has been held for a delay, 800 ms by default. ACTION_DOWN (0) posts
 * the action to the main handler, and ACTION_UP (1) or ACTION_CANCEL (3) removes it, so a shorter
 * press never runs it.
 */
package app.log;

import android.view.MotionEvent;
import android.view.View;

import app.ble.util.AppUtil;

public class LongPressTouchListener implements View.OnTouchListener {
    private Runnable action;
    private long delayMillis;

    public LongPressTouchListener(Runnable runnable) {
        this(runnable, 800L);
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == 0) {
            AppUtil.getMainHandler().postDelayed(this.action, this.delayMillis);
        } else if (action == 1 || action == 3) {
            AppUtil.getMainHandler().removeCallbacks(this.action);
        }
        // The view still handles every event itself, and returning true keeps the later events of
        // the gesture coming to this listener.
        view.onTouchEvent(motionEvent);
        return true;
    }

    public LongPressTouchListener(Runnable runnable, long delayMillis) {
        this.action = runnable;
        this.delayMillis = delayMillis;
    }
}
