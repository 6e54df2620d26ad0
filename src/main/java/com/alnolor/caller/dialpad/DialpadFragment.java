/*
 * Shows a dialpad dialog whose typed digits drive a contact search and a call. Each key press or
 * delete changes the digits and restarts loader 0. onCreateLoader builds a SmartDialCursorLoader
 * from the current digits, and onLoadFinished hands its cursor to the two-line list. Dialing, from
 * the dial button or a tapped result, goes through the hosting activity, which must implement
 * CallTabFragment.CallTabInterface, and then dismisses the dialog.
 */
package com.alnolor.caller.dialpad;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.alnolor.caller.R;
import com.alnolor.caller.activity.CallTabFragment;

/**
 * 拨号盘：数字键、删除、拨号，下面是按已输入数字智能匹配到的联系人（号码或姓名），点击即拨号
 */
public class DialpadFragment extends DialogFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Only listeners are set from these ids; what a key adds to the digits is its button text.
     */
    private static final int[] KEY_IDS = new int[] {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};

    private TextView mDigits;
    private SimpleCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialpad_fragment, container, false);
        mDigits = (TextView) view.findViewById(R.id.dialpad_digits);
        for (int id : KEY_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        view.findViewById(R.id.dialpad_delete).setOnClickListener(this);
        view.findViewById(R.id.dialpad_dial).setOnClickListener(this);

        // Starts with no cursor, so the list stays empty until the loader delivers; flag 0
        // registers no content observer, so updates come only from the loader.
        mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView listView = (ListView) view.findViewById(R.id.dialpad_matches);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // CursorAdapter returns its cursor moved to the tapped position, so the number
                // read is that row's.
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                dial(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started here, after onCreateView has set mDigits, because onCreateLoader reads it.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        String digits = mDigits.getText().toString();
        // Dialing returns early, so it does not restart the search.
        if (v.getId() == R.id.dialpad_dial) {
            dial(digits);
            return;
        }
        if (v.getId() == R.id.dialpad_delete) {
            // Delete on empty digits changes nothing, yet the loader still restarts below.
            if (!digits.isEmpty()) {
                mDigits.setText(digits.substring(0, digits.length() - 1));
            }
        } else {
            mDigits.append(((Button) v).getText());
        }
        // restartLoader drops the old query and calls onCreateLoader again with the new digits.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /** 通过主界面的拨号流程拨打号码，并关闭拨号盘 */
    private void dial(String number) {
        // An empty number is ignored and the dialog stays open.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        ((CallTabFragment.CallTabInterface) getActivity()).onCallTabClick(number);
        dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SmartDialCursorLoader loader = new SmartDialCursorLoader(getActivity());
        loader.configureQuery(mDigits.getText().toString());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader closes the cursors it replaces.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter keeps none after the loader releases it.
        mAdapter.swapCursor(null);
    }
}
