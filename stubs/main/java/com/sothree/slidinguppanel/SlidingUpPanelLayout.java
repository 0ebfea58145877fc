// Stand-in for SlidingUpPanelLayout of the library com.sothree.slidinguppanel, which is built on the
// old support library and can't run beside androidx here. It keeps what the home screen uses: a main
// child and a panel child that slides in from the bottom (or the top, by android:gravity), laid out
// by its PanelState without dragging or animation; a tap on the main child while the panel is open
// goes to the fade click listener.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

    private static final int PANEL_HEIGHT_DP = 68;

    private final int panelHeight;
    private final boolean slideFromTop;
    private PanelState state = PanelState.COLLAPSED;
    private View.OnClickListener fadeOnClickListener;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.gravity});
        slideFromTop = a.getInt(0, Gravity.BOTTOM) == Gravity.TOP;
        a.recycle();
        panelHeight = (int) (PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING || state == this.state) return;
        this.state = state;
        if (getChildCount() > 1) getChildAt(1).setVisibility(state == PanelState.HIDDEN ? INVISIBLE : VISIBLE);
        requestLayout();
    }

    public void setFadeOnClickListener(View.OnClickListener listener) {
        fadeOnClickListener = listener;
    }

    /** The height of the panel that shows in its state. */
    private int shownPanelHeight(int height) {
        switch (state) {
            case HIDDEN: return 0;
            case COLLAPSED: return Math.min(panelHeight, height);
            default: return height;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int collapsed = state == PanelState.HIDDEN ? 0 : Math.min(panelHeight, innerHeight);
        int[] heights = {innerHeight - collapsed, innerHeight};
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heights[i], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop();
        int innerHeight = b - t - top - getPaddingBottom();
        if (getChildCount() > 0) {
            View main = getChildAt(0);
            int mainTop = slideFromTop ? top + innerHeight - main.getMeasuredHeight() : top;
            main.layout(left, mainTop, left + main.getMeasuredWidth(), mainTop + main.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int shown = shownPanelHeight(innerHeight);
            int panelTop = slideFromTop ? top + shown - panel.getMeasuredHeight() : top + innerHeight - shown;
            panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return fadeOnClickListener != null && getChildCount() > 1
                && (state == PanelState.EXPANDED || state == PanelState.ANCHORED)
                && event.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnPanel(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (fadeOnClickListener == null || getChildCount() < 2) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !isOnPanel(event)) {
            fadeOnClickListener.onClick(this);
        }
        return true;
    }

    private boolean isOnPanel(MotionEvent event) {
        View panel = getChildAt(1);
        return event.getY() >= panel.getTop() && event.getY() < panel.getBottom();
    }
}
