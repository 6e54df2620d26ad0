package com.alnolor.caller.calllog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.caller.R;
import com.alnolor.caller.database.FilteredNumberAsyncQueryHandler;
import com.alnolor.caller.filterednumber.BlockNumberDialogFragment;
import com.alnolor.service.ExtendedBlockingButtonRenderer;

/**
 * This is an object containing references to views contained by the call log list item. This
 * improves performance by reducing the frequency with which we need to find views by IDs.
 *
 * A tap on the primary action view expands the entry and shows its actions (call back, edit).
 */
public final class CallLogListItemViewHolder extends RecyclerView.ViewHolder {
    /** The entry: the primary action view and its actions */
    public final View callLogEntryView;
    /** The view containing the details for the call log row, including the letter photo. */
    public final View primaryActionView;
    /** The call back button */
    public final View primaryActionButtonView;
    /** The edit button: opens the number, name and company on the dial panel */
    public final View editContactButtonView;
    /** The actions shown when the entry is expanded */
    public final View actionsView;
    /** The first letter of the name */
    public final TextView quickContactView;
    public final TextView nameView;
    public final TextView companyView;
    public final TextView callTypeView;
    public final TextView callLocationAndDate;
    public final View workIconView;
    /** The text of the header for a day grouping. */
    public final TextView dayGroupHeader;

    /** The id of the first call of the group in calllog_table. */
    public long rowId;
    /** The ids of the calls of the group. */
    public long[] callIds;
    public String number;
    public String name;
    public String strCompany;
    public String strFileName;
    public String strCompanyId;
    public String strCallId;
    public int isUploadRecord;
    public int isUploadFile;
    public int callType;

    private CallLogListItemViewHolder(View rootView, View callLogEntryView,
            View primaryActionView, View primaryActionButtonView, View editContactButtonView,
            View actionsView, TextView quickContactView, TextView nameView, TextView companyView,
            TextView callTypeView, TextView callLocationAndDate, View workIconView,
            TextView dayGroupHeader) {
        super(rootView);
        this.callLogEntryView = callLogEntryView;
        this.primaryActionView = primaryActionView;
        this.primaryActionButtonView = primaryActionButtonView;
        this.editContactButtonView = editContactButtonView;
        this.actionsView = actionsView;
        this.quickContactView = quickContactView;
        this.nameView = nameView;
        this.companyView = companyView;
        this.callTypeView = callTypeView;
        this.callLocationAndDate = callLocationAndDate;
        this.workIconView = workIconView;
        this.dayGroupHeader = dayGroupHeader;
    }

    public static CallLogListItemViewHolder create(
            View view,
            Context context,
            ExtendedBlockingButtonRenderer.Listener eventListener,
            View.OnClickListener expandCollapseListener,
            View.OnClickListener callActionListener,
            View.OnClickListener editContactListener,
            CallLogListItemHelper callLogListItemHelper,
            FilteredNumberAsyncQueryHandler filteredNumberHandler,
            BlockNumberDialogFragment.Callback filteredNumberDialogCallback,
            boolean isArchive) {

        CallLogListItemViewHolder viewHolder = new CallLogListItemViewHolder(
                view,
                view.findViewById(R.id.call_log_row),
                view.findViewById(R.id.primary_action_view),
                view.findViewById(R.id.call_back_action),
                view.findViewById(R.id.edit_contact_action),
                view.findViewById(R.id.call_log_entry_actions),
                (TextView) view.findViewById(R.id.quick_contact_photo),
                (TextView) view.findViewById(R.id.name),
                (TextView) view.findViewById(R.id.call_company),
                (TextView) view.findViewById(R.id.call_type),
                (TextView) view.findViewById(R.id.call_location_and_date),
                view.findViewById(R.id.work_profile_icon),
                (TextView) view.findViewById(R.id.call_log_day_group_label));

        viewHolder.primaryActionView.setOnClickListener(expandCollapseListener);
        viewHolder.primaryActionButtonView.setOnClickListener(callActionListener);
        // The edit listener finds the view holder through the tag.
        viewHolder.editContactButtonView.setTag(viewHolder);
        viewHolder.editContactButtonView.setOnClickListener(editContactListener);
        return viewHolder;
    }

    /**
     * Shows or hides the actions of the entry.
     */
    public void showActions(boolean show) {
        actionsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the first letter of the name, or # for a number without a name.
     */
    public void updatePhoto() {
        quickContactView.setText(TextUtils.isEmpty(name) ? "#" : name.substring(0, 1));
    }
}
