/*
 * Builds one settings row in code: an optional top divider above a horizontal row of left icon,
 * title, right text or edit field, right icon and arrow. initMine and initItemWidthEdit choose
 * between the right text and the edit field, which share the weighted space, while the other
 * setters fill or show single parts. Both click setters store their tag on the row and pass the
 * row itself to the callback, so listeners tell rows apart by getTag. Call the init methods before
 * setIvRightIcon, since they reset the arrow's visibility.
 */
package com.alnolor.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolor.Util.DensityUtils;

/**
 * 设置页的一行：左边图标、标题、右边文字或输入框、右边图标、箭头，上方可加分隔条。
 * 整行点击和箭头（或右边图标）点击分别回调，回调收到的是这一行本身，tag 为设置监听时传入的值。
 */
public class MyOneLineView extends LinearLayout {

    public interface OnRootClickListener {
        void onRootClick(View view);
    }

    public interface OnArrowClickListener {
        void onArrowClick(View view);
    }

    private View dividerTop;
    private ImageView ivLeftIcon;
    private TextView tvTextContent;
    private TextView tvRightText;
    private EditText editContent;
    private ImageView ivRightIcon;
    private TextView tvArrow;

    public MyOneLineView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        dividerTop = new View(context);
        dividerTop.setBackgroundColor(Color.parseColor("#EEEEEE"));
        dividerTop.setVisibility(GONE);
        // Height 0 and gone until setDividerTopHigiht gives it a size; its LayoutParams are set
        // here so that method can change the height.
        addView(dividerTop, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The 12 dp padding is also the left icon's gap and, halved, the arrow's left padding.
        int padding = DensityUtils.dp2px(context, 12);
        row.setPadding(padding, padding, padding, padding);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int iconSize = DensityUtils.dp2px(context, 24);
        ivLeftIcon = new ImageView(context);
        ivLeftIcon.setVisibility(GONE);
        LayoutParams lpLeft = new LayoutParams(iconSize, iconSize);
        lpLeft.rightMargin = padding;
        row.addView(ivLeftIcon, lpLeft);

        tvTextContent = new TextView(context);
        tvTextContent.setTextColor(Color.parseColor("#333333"));
        // The title wraps its text, so the weighted view after it takes the remaining width.
        row.addView(tvTextContent, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tvRightText = new TextView(context);
        tvRightText.setTextColor(Color.parseColor("#888888"));
        tvRightText.setGravity(Gravity.END);
        // Weight 1 with width 0 fills the space between the title and the right icon, pushing the
        // text to the right edge.
        row.addView(tvRightText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        editContent = new EditText(context);
        editContent.setVisibility(GONE);
        editContent.setSingleLine(true);
        // Same weight as the right text; only one of the two is shown at a time.
        row.addView(editContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ivRightIcon = new ImageView(context);
        ivRightIcon.setVisibility(GONE);
        row.addView(ivRightIcon, new LayoutParams(iconSize, iconSize));

        tvArrow = new TextView(context);
        // The arrow is a ">" character, shown until initMine or setIvRightIcon hides it.
        tvArrow.setText(">");
        tvArrow.setTextColor(Color.parseColor("#888888"));
        tvArrow.setPadding(padding / 2, 0, 0, 0);
        row.addView(tvArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 文字行：标题、右边文字，isShowArrow 决定是否显示箭头
     */
    public void initMine(String textContent, String textRight, boolean isShowArrow) {
        tvTextContent.setText(textContent);
        tvRightText.setText(textRight);
        tvRightText.setVisibility(VISIBLE);
        editContent.setVisibility(GONE);
        // Example: initMine("Name", "abc", false) shows the title and right text and hides the
        // edit field and arrow.
        tvArrow.setVisibility(isShowArrow ? VISIBLE : GONE);
    }

    /**
     * 输入行：标题、输入框（editHint 为提示文字）
     */
    public void initItemWidthEdit(String textContent, String editHint) {
        initItemWidthEdit(textContent, editHint, false);
    }

    public void initItemWidthEdit(String textContent, String editHint, boolean isShowArrow) {
        // initMine runs first and this method then reverses its right-text and edit visibility, so
        // the order matters.
        initMine(textContent, "", isShowArrow);
        tvRightText.setVisibility(GONE);
        editContent.setVisibility(VISIBLE);
        editContent.setHint(editHint);
    }

    public void setLeftIcon(int iconRes) {
        ivLeftIcon.setImageResource(iconRes);
        ivLeftIcon.setVisibility(VISIBLE);
    }

    /**
     * 右边图标代替箭头，点击它和点击箭头一样
     */
    public void setIvRightIcon(int iconRes) {
        ivRightIcon.setImageResource(iconRes);
        ivRightIcon.setVisibility(VISIBLE);
        // Hides the arrow; a later initMine with isShowArrow true shows it again beside the icon.
        tvArrow.setVisibility(GONE);
    }

    /**
     * 上方分隔条的高度（dp）
     */
    public void setDividerTopHigiht(int heightDp) {
        // The params object from the constructor is edited in place, and requestLayout below is
        // what makes the new height take effect; zero or less hides the bar.
        dividerTop.getLayoutParams().height = DensityUtils.dp2px(getContext(), heightDp);
        dividerTop.setVisibility(heightDp > 0 ? VISIBLE : GONE);
        dividerTop.requestLayout();
    }

    public void setRightText(String text) {
        tvRightText.setText(text);
    }

    public String getRightText() {
        return tvRightText.getText().toString();
    }

    public void setEditContent(String text) {
        editContent.setText(text);
    }

    public String getEditContent() {
        return editContent.getText().toString();
    }

    public MyOneLineView setOnRootClickListener(final OnRootClickListener listener, int tag) {
        // Boxed into an Integer; setOnArrowClickListener writes the same tag, so the last call's
        // value wins.
        setTag(tag);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row, not the clicked child, so the listener can read the tag.
                listener.onRootClick(MyOneLineView.this);
            }
        });
        return this;
    }

    public MyOneLineView setOnArrowClickListener(final OnArrowClickListener listener, int tag) {
        setTag(tag);
        OnClickListener arrowClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onArrowClick(MyOneLineView.this);
            }
        };
        tvArrow.setOnClickListener(arrowClick);
        // The right icon shares the arrow's listener, so either tap calls onArrowClick.
        ivRightIcon.setOnClickListener(arrowClick);
        return this;
    }

    /**
     * 禁用时整行（含输入框、箭头）一起禁用，并变淡
     */
    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled does not reach the children, so the title, edit field, arrow and right
        // icon are set here.
        super.setEnabled(enabled);
        tvTextContent.setEnabled(enabled);
        editContent.setEnabled(enabled);
        tvArrow.setEnabled(enabled);
        ivRightIcon.setEnabled(enabled);
        // Half opacity marks a disabled row; enabling restores full opacity.
        setAlpha(enabled ? 1.0f : 0.5f);
    }
}
