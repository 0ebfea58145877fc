/*
 * Turns touch events on a view into swipe and tap callbacks. onTouch passes every event to a
 * GestureDetector, whose SwipeGestureListener sorts flings into right, left, up or down and sends
 * single taps to onTap. Those five callbacks do nothing here, so a subclass overrides them to act.
 */
package app.items;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.ble.util.AppUtil;

public class SwipeDetector implements View.OnTouchListener {
    private static String tag = "SwipeDetector";
    private final GestureDetector detector;
    Context context;

    static String getTag() {
        return tag;
    }

    public SwipeDetector(Context context) {
        this.context = context;
        detector = new GestureDetector(this.context, new SwipeGestureListener());
    }

    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeUp() {

    }

    public void onSwipeDown() {

    }

    public void onTap() {

    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap();
            // The superclass answers false, so the tap is reported but this method does not mark
            // it as consumed.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets GestureDetector go on to report the later flings and
            // taps of the same gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction; both distance and velocity must pass 100
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Distances are in pixels and velocities in pixels per second. For example,
                    // diffX 150, diffY 40 and velocityX 300 calls onSwipeRight, while diffX 80
                    // calls nothing but still returns true. Equal horizontal and vertical
                    // distances take the vertical branch.
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                result = true;
            } catch (Exception exception) {
                AppUtil.logError(getTag(), exception.getMessage(), exception);
            }
            return result;
        }
    }
}
