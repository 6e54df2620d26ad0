/*
 * Builds a centered vertical column of image, description and button in code, without a layout
 * file, and reports button taps to one optional listener.
 */
package com.alnolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 列表为空时显示：图片、说明文字和一个操作按钮
 */
public class EmptyContentView extends LinearLayout implements View.OnClickListener {
    private ImageView mImageView;
    private TextView mDescriptionView;
    private Button mActionView;
    private OnEmptyViewActionButtonClickedListener mOnActionButtonClickedListener;

    public interface OnEmptyViewActionButtonClickedListener {
        void onEmptyViewActionButtonClicked();
    }

    /**
     * The only constructor, the one used when inflating from XML; children are added in the order
     * image, text, button.
     */
    public EmptyContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        mImageView = new ImageView(context);
        addView(mImageView);
        mDescriptionView = new TextView(context);
        mDescriptionView.setGravity(Gravity.CENTER);
        addView(mDescriptionView);
        mActionView = new Button(context);
        // The view itself handles the click and forwards it in onClick.
        mActionView.setOnClickListener(this);
        addView(mActionView);
    }

    public void setImage(int drawableResId) {
        mImageView.setImageResource(drawableResId);
    }

    public void setDescription(int resId) {
        mDescriptionView.setText(resId);
    }

    public void setActionLabel(int resId) {
        mActionView.setText(resId);
    }

    public void setActionClickedListener(OnEmptyViewActionButtonClickedListener listener) {
        // Replaces any earlier listener; passing null stops the callbacks.
        mOnActionButtonClickedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a tap does nothing.
        if (mOnActionButtonClickedListener != null) {
            mOnActionButtonClickedListener.onEmptyViewActionButtonClicked();
        }
    }
}
