/*
 * Hosts a five-page ViewPager whose pages are the account, dial panel, contacts, call log and
 * server contacts fragments, and maps between pager positions and logical tab indices with
 * getRtlPosition so that right-to-left locales show the pages reversed. The inner ViewPagerAdapter
 * creates or recovers each child fragment and caches it in a field that the getters and
 * sendScreenViewForCurrentPosition read. Every pager event first updates the logical mTabIndex and
 * is then passed, with its raw position, to each registered OnPageChangeListener, the tab header
 * among them. A page selection then refreshes the tab that became current and hides the soft
 * keyboard, but only while the fragment is resumed.
 */
package com.alnolor.caller.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Trace;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.alnolor.Util.DialerUtils;
import com.alnolor.caller.R;
import com.alnolor.caller.calllog.CallLogFragment;
import com.alnolor.caller.calllog.CallLogQueryLocalHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * TabsFragment - Display Structure:
 * <p>
 * TabsFragment (R.layout.tabs_fragment)
 * -->ViewPager (R.id.lists_pager)
 * with five tabs: my account, dial panel, contacts, call log and server contacts
 * -->ViewPagerTabs (R.id.lists_pager_header)
 */
public class TabsFragment extends Fragment implements ViewPager.OnPageChangeListener, CallLogQueryLocalHandler.Listener {

    /**
     * The tab indices below are logical positions in left-to-right order; they equal pager
     * positions only when the locale is not right-to-left.
     */
    public static final int TAB_COUNT_DEFAULT = 5;
    public static final int TAB_INDEX_MY_ACCOUNT = 0;
    public static final int TAB_INDEX_DIAL_PANEL = 1;
    public static final int TAB_INDEX_CONTACTS = 2;
    public static final int TAB_INDEX_CALL_LOG = 3;
    public static final int TAB_INDEX_SERVER_CONTACTS = 4;
    private static final String TAG = "TabsFragment";
    /**
     * The five fragment fields are written by the adapter in getItem and instantiateItem, and they
     * stay null until the pager instantiates their page.
     */
    private MyTabFragment mMyTabFragment = null;
    private CallTabFragment mCallTabFragment = null;
    private CallLogFragment mCallLogFragment = null;
    private AllContactsFragment mAllContactsFragment = null;
    private ServerContactsFragment mServerContactsFragment = null;
    private ViewPager mViewPager = null;
    private ViewPagerTabs mViewPagerTabs = null;
    private String[] mTabTitles;
    private int[] mTabIcons;
    private int[] mTabSelectedIcons;
    private ViewPagerAdapter mViewPagerAdapter = null;
    /**
     * Receives every pager event; addOnPageChangeListener keeps this list free of duplicates.
     */
    private ArrayList<OnPageChangeListener> mOnPageChangeListeners = new ArrayList<OnPageChangeListener>();
    /**
     * Holds the logical tab index of the current page, already mapped through getRtlPosition, so
     * it can be compared with the TAB_INDEX constants directly.
     */
    private int mTabIndex = TAB_INDEX_MY_ACCOUNT;

    public CallTabFragment getCallTabFragment() {
        return mCallTabFragment;
    }

    public CallLogFragment getCallLogFragment() {
        return mCallLogFragment;
    }

    public AllContactsFragment getAllContactsFragment() {
        return mAllContactsFragment;
    }

    public ServerContactsFragment getServerContactsFragment() {
        return mServerContactsFragment;
    }

    public void onResume() {
        Trace.beginSection(TAG + " onResume");
        super.onResume();
        // A new handler is built on every resume, with this fragment as its listener and the
        // all-calls type; the previous handler is simply replaced.
        mCallLogQueryLocalHandler = new CallLogQueryLocalHandler(getActivity(), this, CallLogQueryLocalHandler.CALL_TYPE_ALL);
        Trace.endSection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Trace.beginSection(TAG + " onCreateView");
        Trace.beginSection(TAG + " inflate view");
        View view = inflater.inflate(R.layout.tabs_fragment, container, false);
        Trace.endSection();
        Trace.beginSection(TAG + " setup views");

        mViewPager = (ViewPager) view.findViewById(R.id.lists_pager);
        mViewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // With five pages, every other page lies within four positions of any selected one, so
        // once created all five child fragments stay alive and their cached references remain
        // usable.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setOnPageChangeListener(this);
        // Needs only the adapter that is already set; no tab is refreshed from here, because
        // sendScreenViewForCurrentPosition returns early while the fragment is not resumed.
        showTab(TAB_INDEX_MY_ACCOUNT);
        // Titles and both icon arrays are indexed by logical tab index; getPageTitle maps a pager
        // position back to that index before it reads mTabTitles.
        mTabTitles = new String[TAB_COUNT_DEFAULT];
        mTabTitles[TAB_INDEX_MY_ACCOUNT] = getResources().getString(R.string.tab_my_accout);
        mTabTitles[TAB_INDEX_DIAL_PANEL] = getResources().getString(R.string.tab_call_panel);
        mTabTitles[TAB_INDEX_CONTACTS] = getResources().getString(R.string.tab_contacts);
        mTabTitles[TAB_INDEX_CALL_LOG] = getResources().getString(R.string.tab_call_log);
        mTabTitles[TAB_INDEX_SERVER_CONTACTS] = getResources().getString(R.string.tab_server_contacts);

        mTabIcons = new int[TAB_COUNT_DEFAULT];
        mTabIcons[TAB_INDEX_MY_ACCOUNT] = R.mipmap.home_item;
        mTabIcons[TAB_INDEX_DIAL_PANEL] = R.mipmap.calling_item;
        mTabIcons[TAB_INDEX_CONTACTS] = R.mipmap.contact_item;
        mTabIcons[TAB_INDEX_CALL_LOG] = R.mipmap.calllog_item;
        mTabIcons[TAB_INDEX_SERVER_CONTACTS] = R.mipmap.cloud_item;

        mTabSelectedIcons = new int[TAB_COUNT_DEFAULT];
        mTabSelectedIcons[TAB_INDEX_MY_ACCOUNT] = R.mipmap.home_item_selected;
        mTabSelectedIcons[TAB_INDEX_DIAL_PANEL] = R.mipmap.calling_item_selected;
        mTabSelectedIcons[TAB_INDEX_CONTACTS] = R.mipmap.contact_item_selected;
        mTabSelectedIcons[TAB_INDEX_CALL_LOG] = R.mipmap.calllog_item_selected;
        mTabSelectedIcons[TAB_INDEX_SERVER_CONTACTS] = R.mipmap.cloud_item_selected;
        mViewPagerTabs = (ViewPagerTabs) view.findViewById(R.id.lists_pager_header);
        // The icons and the pager are handed to the header only after all three arrays are filled.
        mViewPagerTabs.configureTabIcons(mTabIcons, mTabSelectedIcons);
        mViewPagerTabs.setViewPager(mViewPager);
        // Registering the header as a listener lets it follow the scrolls and selections that this
        // fragment forwards.
        addOnPageChangeListener(mViewPagerTabs);

        Trace.endSection();
        Trace.endSection();
        return view;
    }

    public void addOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        // contains compares with equals, so registering the same listener twice leaves one entry,
        // and that listener is notified once per event.
        if (!mOnPageChangeListeners.contains(onPageChangeListener)) {
            mOnPageChangeListeners.add(onPageChangeListener);
        }
    }

    public MyTabFragment getMyTabFragment() {
        return mMyTabFragment;
    }

    /**
     * @param index
     */
    public void showTab(int index) {
        // An index equal to or above the tab count is ignored; an accepted logical index is turned
        // into a pager position, e.g. tab 1 lands at position 3 in a right-to-left locale.
        if (index < getTabCount()) {
            index = getRtlPosition(index);
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * When the position of the currently selected tab moves (between 0 and 1),
     * it may represent 2 tabs in contact with the screen.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the leftmost page on screen, so mTabIndex follows that page
        // until onPageSelected sets the final value.
        mTabIndex = getRtlPosition(position);

        int count = mOnPageChangeListeners.size();
        for (int i = 0; i < count; i++) {
            // Listeners get the raw pager position, not the mapped tab index.
            mOnPageChangeListeners.get(i).onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Whenever the view adapter receives a new page selected event, set the current tab index.
     */
    @Override
    public void onPageSelected(int position) {
        mTabIndex = getRtlPosition(position);
        // Listeners are notified, each with the raw pager position, before the tab refresh below
        // runs.
        int count = mOnPageChangeListeners.size();
        for (int i = 0; i < count; i++) {
            mOnPageChangeListeners.get(i).onPageSelected(position);
        }
        // send screen view for current position
        sendScreenViewForCurrentPosition();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = mOnPageChangeListeners.size();
        for (int i = 0; i < count; i++) {
            mOnPageChangeListeners.get(i).onPageScrollStateChanged(state);
        }
    }

    /**
     * Returns the number of tabs in the phone ui.
     */
    public int getTabCount() {
        return mViewPagerAdapter.getCount();
    }

    /**
     * Returns the position in the ViewPager of the tab at |index| for the current locale.
     * <p>
     * ViewPagers do not swap the order of elements based on RTL/LTR locales.
     * <p>
     * In LTR locales the MY_ACCOUNT_TAB is index 0, DIAL_PANEL is 1, CONTACTS is 2 and CALL_LOG is 3, and
     * SERVER_CONTACTS is 4.
     * <p>
     * In RTL locales however we want SERVER_CONTACTS to appear at 0, CALL_LOG at 1, CONTACTS at 2,
     * DIAL_PANEL at 3 and MY_ACCOUNT at 4.
     */
    private int getRtlPosition(int index) {
        // Reversing around the last index is its own inverse, so the same call turns a tab index
        // into a pager position and back; with five tabs, 0 and 4 swap, 1 and 3 swap, and 2 stays
        // put.
        if (DialerUtils.isRtl()) {
            return (getTabCount() - 1) - index;
        }
        return index;
    }

    /**
     * Notifies fragments that the active tab has changed.
     */
    public void sendScreenViewForCurrentPosition() {
        // Before onResume, including during onCreateView, neither a refresh nor a keyboard change
        // happens.
        if (!isResumed()) {
            return;
        }
        // refresh call log fragment
        if (getCurrentTabIndex() == TAB_INDEX_CALL_LOG && mCallLogFragment != null) {
            mCallLogFragment.displayUpdate();
        }
        // refresh today's statistics on the account tab
        if (getCurrentTabIndex() == TAB_INDEX_MY_ACCOUNT && mMyTabFragment != null) {
            mMyTabFragment.updateStatistics();
        }
        // Leaving the dial panel for any other tab calls overSaveLastCallParamHasCallID on the
        // call tab, e.g. selecting contacts (index 2) triggers only this call before the keyboard
        // is hidden.
        if (getCurrentTabIndex() != TAB_INDEX_DIAL_PANEL && mCallTabFragment != null) {
            mCallTabFragment.overSaveLastCallParamHasCallID();
        }
        showKeyboard(false);
    }

    public void showKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (show) {
            if (getActivity().getCurrentFocus() != null) {
                imm.showSoftInput(getActivity().getCurrentFocus(), 0);
            } else {
                // With no focused view there is nothing to target, so the keyboard is toggled in
                // forced mode instead.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else if (getActivity().getCurrentFocus() != null) {
            // Hiding needs the window token of a focused view; with no focus the call is skipped.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Returns the logical index kept by the page callbacks, not the raw pager position.
     */
    public int getCurrentTabIndex() {
        return mTabIndex;
    }

    /**
     * Create and manages all fragments that will be shown in the {@link TabsFragment}.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the fragment last instantiated at each pager position, which is not the logical
         * index.
         */
        private final List<Fragment> mFragments = new ArrayList<Fragment>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
            final int count = TAB_COUNT_DEFAULT;
            // Pre-filling five null slots lets instantiateItem use List.set by position; set on an
            // empty list would throw IndexOutOfBoundsException.
            for (int i = 0; i < count; i++) {
                mFragments.add(null);
            }
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags each fragment with its item id, so returning the logical
            // tab index makes the FragmentManager find a tab's fragment by tab, whatever pager
            // slot the locale gives it.
            return getRtlPosition(position);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with the matching tag exists;
            // each new fragment is stored in its field and passed getActivity() through
            // SetViewIdContext before it is returned.
            switch (getRtlPosition(position)) {
                case TAB_INDEX_MY_ACCOUNT:
                    mMyTabFragment = new MyTabFragment();
                    mMyTabFragment.SetViewIdContext(getActivity());
                    return mMyTabFragment;
                case TAB_INDEX_DIAL_PANEL:
                    mCallTabFragment = new CallTabFragment(getActivity());
                    mCallTabFragment.SetViewIdContext(getActivity());
                    return mCallTabFragment;
                case TAB_INDEX_CONTACTS:
                    mAllContactsFragment = new AllContactsFragment();
                    mAllContactsFragment.SetViewIdContext(getActivity());
                    return mAllContactsFragment;
                case TAB_INDEX_CALL_LOG:
                    mCallLogFragment = new CallLogFragment(CallLogQueryLocalHandler.CALL_TYPE_ALL);
                    mCallLogFragment.SetViewIdContext(getActivity());
                    return mCallLogFragment;
                case TAB_INDEX_SERVER_CONTACTS:
                    mServerContactsFragment = new ServerContactsFragment();
                    mServerContactsFragment.SetViewIdContext(getActivity());
                    return mServerContactsFragment;
                default:
                    break;
            }
            // Reached only for a position outside 0 to 4.
            throw new IllegalStateException("No fragment at position " + position);
        }

        @Override
        public Fragment instantiateItem(ViewGroup container, int position) {
            // super returns either the fragment the FragmentManager already holds under this
            // item's tag or a new one from getItem; each branch below pairs the type with the
            // logical index, so a fragment only refills its own field and gets SetViewIdContext
            // again.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);

            // On rotation the FragmentManager handles rotation. After that, it will return us the
            // last fragment that was saved. It might be different from the current instance.
            // However, we still need to use the right reference to display what the user sees.
            if (fragment instanceof MyTabFragment && getRtlPosition(position) == TAB_INDEX_MY_ACCOUNT) {
                mMyTabFragment = (MyTabFragment) fragment;
                mMyTabFragment.SetViewIdContext(getActivity());
            } else if (fragment instanceof CallTabFragment && getRtlPosition(position) == TAB_INDEX_DIAL_PANEL) {
                mCallTabFragment = (CallTabFragment) fragment;
                mCallTabFragment.SetViewIdContext(getActivity());
            } else if (fragment instanceof AllContactsFragment && getRtlPosition(position) == TAB_INDEX_CONTACTS) {
                mAllContactsFragment = (AllContactsFragment) fragment;
                mAllContactsFragment.SetViewIdContext(getActivity());
            } else if (fragment instanceof CallLogFragment && getRtlPosition(position) == TAB_INDEX_CALL_LOG) {
                mCallLogFragment = (CallLogFragment) fragment;
                mCallLogFragment.SetViewIdContext(getActivity());
            } else if (fragment instanceof ServerContactsFragment && getRtlPosition(position) == TAB_INDEX_SERVER_CONTACTS) {
                mServerContactsFragment = (ServerContactsFragment) fragment;
                mServerContactsFragment.SetViewIdContext(getActivity());
            }
            // Stored by raw pager position, in the slots prepared by the constructor.
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Maps the pager position back to a tab index before reading the title, e.g. position
            // 0 in a right-to-left locale shows the server contacts title.
            return mTabTitles[getRtlPosition(position)];
        }

        @Override
        public int getCount() {
            return TAB_COUNT_DEFAULT;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are never moved or removed when the data set is reported as changed.
            return POSITION_UNCHANGED;
        }
    }
    // ==========================================================================================================================
    // CallLog data
    // ==========================================================================================================================

    private CallLogQueryLocalHandler mCallLogQueryLocalHandler;// local call log query

    @Override
    public boolean onCallsFetched(Cursor data) {
        // Returns false for every cursor and reads nothing from it.
        return false;
    }

    public void markMissedCallsAsReadAndRemoveNotifications() {
    }
}
