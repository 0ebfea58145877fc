/*
 * Holds drawable resource ids as compile-time int constants, grouped into notification backgrounds
 * and shadows. Each is a static final int with a constant value, so callers compile the number in
 * directly. A change here therefore reaches callers only once they are recompiled.
 */
package app.ui.res;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {
    /**
     * Private so the class cannot be instantiated.
     */
    private DrawableIds() {}

    // Notification drawable backgrounds
    public static final int notification_action_background = 0x7f0700ef;
    public static final int notification_bg = 0x7f0700f0;
    public static final int notification_bg_low = 0x7f0700f1;
    public static final int notification_bg_low_normal = 0x7f0700f2;
    public static final int notification_bg_low_pressed = 0x7f0700f3;
    public static final int notification_bg_normal = 0x7f0700f4;
    public static final int notification_bg_normal_pressed = 0x7f0700f5;
    public static final int notification_icon_background = 0x7f0700f6;
    public static final int notification_template_icon_bg = 0x7f0700f7;
    public static final int notification_template_icon_low_bg = 0x7f0700f8;
    public static final int notification_tile_bg = 0x7f0700f9;
    public static final int notify_panel_notification_icon_bg = 0x7f0700fa;

    // Shadows
    public static final int above_shadow = 0x7f070056;
    public static final int below_shadow = 0x7f07005e;
}
