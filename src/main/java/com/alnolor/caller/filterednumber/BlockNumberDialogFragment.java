package com.alnolor.caller.filterednumber;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog that blocks or unblocks a number.
 */
public class BlockNumberDialogFragment extends DialogFragment {

    /**
     * Told about the result of a block or unblock, and of its undo.
     */
    public interface Callback {
        void onFilterNumberSuccess();

        void onUnfilterNumberSuccess();

        void onChangeFilteredNumberUndo();
    }
}
