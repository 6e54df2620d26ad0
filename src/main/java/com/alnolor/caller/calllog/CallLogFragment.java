package com.alnolor.caller.calllog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.caller.R;
import com.alnolor.caller.activity.CallTabFragment;
import com.alnolor.caller.activity.ServerContactsFragment;

/**
 * The call log tab: the local call log (calllog_table), grouped by day. A row's call back dials
 * through the host's dialling path, its edit opens the dial panel with the number, name and company.
 */
public class CallLogFragment extends Fragment
        implements CallLogQueryLocalHandler.Listener, CallLogLocalAdapter.CallFetcher {

    private Context context;
    /** The call type shown, or -1 for all. */
    private int mCallTypeFilter = CallLogQueryLocalHandler.CALL_TYPE_ALL;
    private RecyclerView mRecyclerView;
    private CallLogLocalAdapter mAdapter;
    private CallLogQueryLocalHandler mCallLogQueryHandler;

    public CallLogFragment() {
    }

    public CallLogFragment(int filterType) {
        mCallTypeFilter = filterType;
    }

    public void SetViewIdContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new CallLogLocalAdapter(getActivity(), this, new ContactInfoHelper(),
                CallLogLocalAdapter.ACTIVITY_TYPE_DIALTACTS);
        mRecyclerView.setAdapter(mAdapter);
        mCallLogQueryHandler = new CallLogQueryLocalHandler(getActivity(), this, mCallTypeFilter);
        fetchCalls();
        return view;
    }

    @Override
    public void onDestroyView() {
        mAdapter.changeCursor(null);
        super.onDestroyView();
    }

    /**
     * Reloads the call log, so calls that ended meanwhile appear. Called when the tab is shown.
     */
    public void displayUpdate() {
        if (mCallLogQueryHandler != null) {
            fetchCalls();
        }
    }

    @Override
    public boolean onCallsFetched(Cursor cursor) {
        if (getView() == null) {
            return false;
        }
        mAdapter.invalidatePositions();
        mAdapter.setLoading(false);
        mAdapter.changeCursor(cursor);
        return true;
    }

    @Override
    public void fetchCalls() {
        mCallLogQueryHandler.fetchCalls();
    }

    @Override
    public void callNumber(String number) {
        ((CallTabFragment.CallTabInterface) context).onCallTabClick(number);
    }

    @Override
    public void editContact(String number, String name, String company) {
        ((ServerContactsFragment.ContactClickListener) context).onServerContactEdit(number, name, company);
    }
}
