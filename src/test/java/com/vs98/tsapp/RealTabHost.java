package com.vs98.tsapp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code (Robolectric's stock shadow keeps tabs in a list
 * of its own and never adds their views, which the app's screens use). Registered in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * TabSpec also gets this empty shadow, so it runs its own code and tabs keep the views they
     * add.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
