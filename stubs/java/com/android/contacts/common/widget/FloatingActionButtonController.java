package com.android.contacts.common.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

/**
 * Stand-in for the contacts-common FloatingActionButtonController (not served by any registry):
 * shows or hides the floating button's container.
 */
public class FloatingActionButtonController {
    private final View mFloatingActionButtonContainer;

    public FloatingActionButtonController(Activity activity, View container, ImageButton button) {
        mFloatingActionButtonContainer = container;
    }

    public void setVisible(boolean visible) {
        mFloatingActionButtonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
