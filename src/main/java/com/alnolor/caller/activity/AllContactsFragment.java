/*
 * List page of the device's phone numbers, read from the contacts provider into a
 * SimpleCursorAdapter. It reloads whenever the page is both resumed and visible to the user.
 * Permission requests and dialing are delegated to the host through CallTabInterface, so the host
 * Context must implement it. The adapter owns the cursor: each reload swaps one in with
 * changeCursor, which closes the previous cursor, and destroying the view swaps in null.
 */
package com.alnolor.caller.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.ListFragment;

import com.android.contacts.common.util.PermissionsUtil;
import com.alnolor.caller.R;

// -o- 手机联系人：有号码的联系人，点击拨号
public class AllContactsFragment extends ListFragment {
    /**
     * Set either by SetViewIdContext from the tab container or, after recreation, from the
     * Activity in onViewCreated.
     */
    private Context context = null;
    private CallTabFragment.CallTabInterface mCallTabInterface = null;
    /** 页签每次显示时只申请一次读联系人权限 */
    private boolean mRequestedPermission = false;

    public AllContactsFragment() {
    }

    /**
     * The context must implement CallTabFragment.CallTabInterface, or the cast throws ClassCastException.
     */
    public void SetViewIdContext(Context context) {
        this.context = context;
        mCallTabInterface = (CallTabFragment.CallTabInterface) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 界面重建时页面在 TabsFragment 交给它 context 之前就建好
        if (context == null) {
            SetViewIdContext(getActivity());
        }
        setEmptyText(getString(R.string.contacts_empty));
        // The adapter starts with no cursor, so the list shows the empty text until loadContacts
        // supplies one. Flag 0 turns off automatic requery.
        setListAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, null,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Resetting on each show lets a refused request be asked again the next time the tab
            // appears. Loading only when resumed avoids touching the list before its view exists.
            mRequestedPermission = false;
            if (isResumed()) {
                loadContacts();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers a return to the app while this tab is already the visible one, which does not
        // trigger setUserVisibleHint.
        if (getUserVisibleHint()) {
            loadContacts();
        }
    }

    /**
     * 读手机联系人；没有权限时通过主界面申请，列表为空
     */
    private void loadContacts() {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        if (!PermissionsUtil.hasContactsPermissions(context)) {
            adapter.changeCursor(null);
            if (!mRequestedPermission) {
                mRequestedPermission = true;
                // The permission dialog pauses and resumes the Activity, so onResume calls
                // loadContacts again. The flag stops a refused request from reopening the dialog
                // in a loop, and a granted one is picked up by that same resume.
                mCallTabInterface.onRequestReadContacts();
            }
            return;
        }
        // The query returns one row per phone number, so a contact with two numbers appears twice,
        // sorted by display name. Phone._ID provides the _id column that CursorAdapter requires.
        adapter.changeCursor(context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null,
                Phone.DISPLAY_NAME + " ASC"));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        // The adapter's item is its cursor moved to the tapped row, so reading NUMBER gives that
        // row's number, which the host then dials.
        mCallTabInterface.onCallTabClick(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
    }

    @Override
    public void onDestroyView() {
        ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        super.onDestroyView();
    }
}
