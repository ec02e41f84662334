package com.pelvotec.easyknx.helpers;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog for a pinned (swiped) item of an expandable list. Only its EventListener is used: the
 * screens implement it, and nothing in the app shows this dialog.
 */
public class ExpandableItemPinnedMessageDialogFragment extends DialogFragment {

    public interface EventListener {
        /**
         * Reports the item the dialog was about (childPosition -1 for a group) and whether it
         * stays pinned.
         */
        void onNotifyExpandableItemPinnedDialogDismissed(int groupPosition, int childPosition, boolean pinned);
    }
}
