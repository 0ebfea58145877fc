// Stand-in for SlidingUpPanelLayout of the library com.sothree.slidinguppanel, which is built on the
// old support library and can't run beside androidx here. It keeps what the home screen uses: a main
// child and a panel child at the bottom, laid out by its PanelState without dragging or animation.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN }

    private static final int PANEL_HEIGHT_DP = 68;

    private final int panelHeight;
    private PanelState state = PanelState.COLLAPSED;
    private View.OnClickListener fadeOnClickListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        panelHeight = (int) (PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public PanelState getPanelState() {
        return state;
    }

    public void setPanelState(PanelState state) {
        if (state == null || state == this.state) return;
        this.state = state;
        if (getChildCount() > 1) getChildAt(1).setVisibility(state == PanelState.HIDDEN ? INVISIBLE : VISIBLE);
        requestLayout();
    }

    /** Kept for the panel's fade area, which this stand-in never shows (the panel isn't dragged open). */
    public void setFadeOnClickListener(View.OnClickListener listener) {
        fadeOnClickListener = listener;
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
            main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int shown = state == PanelState.HIDDEN ? 0 : state == PanelState.COLLAPSED ? Math.min(panelHeight, innerHeight) : innerHeight;
            int panelTop = top + innerHeight - shown;
            panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
        }
    }
}
