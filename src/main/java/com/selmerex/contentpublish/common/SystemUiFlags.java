package com.selmerex.contentpublish.common;

import android.app.Activity;
import android.view.View;

/**
 * The framework's system UI visibility flags under the names that CommonMethods uses.
 */
public class SystemUiFlags {

    /**
     * Fixed to the framework's values, so a mask built from these matches the decor view's bits.
     */
    public static final int LAYOUT_STABLE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    public static final int LAYOUT_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    public static final int LAYOUT_FULLSCREEN = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    public static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Sets the bits of the mask on the activity's decor view to those of flags, keeping the rest.
     */
    public static void applyFlags(Activity activity, int flags, int mask) {
        View decorView = activity.getWindow().getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        // Bits outside mask keep their current value, and bits of flags outside mask are ignored.
        // For example, visibility 0x0F, mask 0x03 and flags 0x01 give 0x0D.
        decorView.setSystemUiVisibility((visibility & ~mask) | (flags & mask));
    }
}
