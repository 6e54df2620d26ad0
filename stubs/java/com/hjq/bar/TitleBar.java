package com.hjq.bar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.bar.style.TitleBarLightStyle;

/**
 * Stand-in for the TitleBar library's title bar (com.hjq.bar), which no registry serves.
 * A horizontal bar whose three children, as the layout declares them, are the left item, the
 * title and the right item; taps on them go to the OnTitleBarListener. The style set with
 * initStyle colours the bar and its texts.
 */
public class TitleBar extends LinearLayout implements View.OnClickListener {
    private static TitleBarLightStyle sGlobalStyle = new TitleBarLightStyle();

    private OnTitleBarListener mListener;
    private View mLeftView;
    private View mTitleView;
    private View mRightView;

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(sGlobalStyle.getBackgroundColor());
    }

    public static void initStyle(TitleBarLightStyle style) {
        sGlobalStyle = style;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftView = getChildAt(0);
        mTitleView = getChildAt(1);
        mRightView = getChildAt(2);
        for (View view : new View[]{mLeftView, mTitleView, mRightView}) {
            if (view != null) {
                view.setOnClickListener(this);
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(sGlobalStyle.getTextColor());
                }
            }
        }
    }

    public TitleBar setOnTitleBarListener(OnTitleBarListener listener) {
        mListener = listener;
        return this;
    }

    /** Puts the icon on the left of the right item's text (the right item must be a TextView). */
    public TitleBar setRightIcon(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        ((TextView) mRightView).setCompoundDrawables(drawable, null, null, null);
        return this;
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        if (v == mLeftView) {
            mListener.onLeftClick(v);
        } else if (v == mTitleView) {
            mListener.onTitleClick(v);
        } else if (v == mRightView) {
            mListener.onRightClick(v);
        }
    }
}
