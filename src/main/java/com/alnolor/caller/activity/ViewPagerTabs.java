package com.alnolor.caller.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnolor.Util.DialerUtils;
import com.alnolor.caller.R;

/**
 * The tab strip under the ViewPager of TabsFragment: one tab per page with its icon and title.
 * The current page's tab shows its selected icon, and a tap on a tab shows its page.
 */
public class ViewPagerTabs extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private int[] mTabIcons;
    private int[] mTabSelectedIcons;

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void configureTabIcons(int[] tabIcons, int[] tabSelectedIcons) {
        mTabIcons = tabIcons;
        mTabSelectedIcons = tabSelectedIcons;
    }

    public void setViewPager(ViewPager viewPager) {
        mPager = viewPager;
        addTabs(mPager.getAdapter());
    }

    private void addTabs(PagerAdapter adapter) {
        removeAllViews();
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(adapter.getPageTitle(i), i);
        }
        updateTabs(mPager.getCurrentItem());
    }

    private void addTab(CharSequence tabTitle, final int position) {
        TextView textView = new TextView(getContext());
        textView.setText(tabTitle);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(position);
            }
        });
        addView(textView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * The tab at |position| gets its selected icon and colour, the others their plain ones. The
     * icons are in tab order, which right-to-left locales put in the pager the other way round.
     */
    private void updateTabs(int position) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) getChildAt(i);
            boolean selected = i == position;
            int tab = DialerUtils.isRtl() ? count - 1 - i : i;
            textView.setCompoundDrawablesWithIntrinsicBounds(0,
                    selected ? mTabSelectedIcons[tab] : mTabIcons[tab], 0, 0);
            textView.setTextColor(ContextCompat.getColor(getContext(),
                    selected ? R.color.tab_text_selected : R.color.tab_text_normal));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTabs(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
