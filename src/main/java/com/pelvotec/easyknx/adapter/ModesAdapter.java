/*
 * Backs an editable RecyclerView list of modes, where each row has a name field, a value field and
 * a delete icon. Typed text stays in the bound holders until it is copied into mDataSet. That
 * happens in saveCurrentData before a row is added and after validation passes, and in the delete
 * dialog before it removes a row. holderList maps each position to its bound holder, so those
 * copies, the validation and the delete dialog can reach the fields. Error dialogs come straight
 * from validation, or, for duplicates, from the next bind of the flagged row through
 * duplicateIndex and showErrors.
 */
package com.pelvotec.easyknx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.helpers.ClearErrorTextHelper;
import com.pelvotec.easyknx.helpers.TextInputLayoutClearButton;
import com.pelvotec.easyknx.models.ModeControl;

import java.util.HashMap;
import java.util.List;

public class ModesAdapter extends RecyclerView.Adapter<ModesAdapter.ModesViewHolder> {

    /**
     * The caller's list, stored without copying. Every change here is visible through the caller's
     * reference and through getModes.
     */
    private final List<ModeControl> mDataSet;

    /**
     * Set by addItemAndSetEmptyListError and set back to false by showErrors on the next bind.
     */
    private boolean showEmptyError = false;
    /**
     * -1 means no duplicate is pending. isModesListDuplicates sets it to the first row of a
     * matching pair, and showErrors clears it after showing the dialog for that row.
     */
    private int duplicateIndex = -1;
    /**
     * Keyed by adapter position. Each bind records the holder at its position and drops the entry
     * of the position it showed before, and the map is emptied after every copy-back, so stale
     * holders do not survive a rebuild.
     */
    private final HashMap<Integer, ModesViewHolder> holderList = new HashMap<>();

    public ModesAdapter(List<ModeControl> modeList) {
        mDataSet = modeList;
    }

    /**
     * Updates mDataSet from the bound holders, then forgets them and rebinds everything. Rows
     * whose position has no bound holder keep their values in mDataSet.
     */
    private void saveCurrentData() {
        // Looks each position of mDataSet up in the map, so gaps in the map keys are skipped.
        for (int i = 0; i < mDataSet.size(); i++) {
            // Null for positions with no bound holder, such as rows scrolled out of view.
            ModesViewHolder holder = holderList.get(i);
            if (holder != null) {
                ModeControl modeSpec = new ModeControl();

                if (holder.modeNameValue.getText() != null)
                    modeSpec.setName(holder.modeNameValue.getText().toString());
                if (holder.modeValueValue.getText() != null) {
                    String valueStr = holder.modeValueValue.getText().toString();
                    // Parsing and printing again strips leading zeros and a plus sign, so "007" is
                    // stored as "7". Text that does not parse, such as "abc" or a number beyond
                    // int range, is stored as typed.
                    try {
                        int value = Integer.parseInt(valueStr);
                        modeSpec.setValue(String.valueOf(value));
                    } catch (NumberFormatException ignored) {
                        modeSpec.setValue(valueStr);
                    }
                }

                mDataSet.set(i, modeSpec);
            }
        }
        // notifyDataSetChanged rebinds every visible row, and each bind adds its holder back under
        // its current position.
        holderList.clear();
        notifyDataSetChanged();
    }

    public void addItem() {
        // Must run before the add, because the rebind sets each field from mDataSet and would
        // overwrite unsaved typing.
        saveCurrentData();
        ModeControl modeSpec = new ModeControl();
        modeSpec.setName("");
        modeSpec.setValue("");
        mDataSet.add(modeSpec);

        // The new row is last, so its bind requests focus on its name field.
        notifyItemInserted(mDataSet.size() - 1);
    }

    /**
     * Asks for confirmation first. The holder bound at removeIndex, the row whose delete was
     * tapped, supplies the dialog's Context.
     */
    public void removeItem(int removeIndex) {
        ModesViewHolder holder = holderList.get(removeIndex);
        if (holder != null) {
            Context context = holder.modeNameLabel.getContext();
            AlertDialog dialog =
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.Attention)
                            .setMessage(R.string.DeleteModeDialogMessage)
                            .setPositiveButton(R.string.Delete, (dialog1, which) -> {
                                        // Copies the text as typed, without the numeric
                                        // normalisation in saveCurrentData. This runs before the
                                        // removal so that the holderList keys still match mDataSet
                                        // indexes.
                                        for (int i = 0; i < mDataSet.size(); i++) {
                                            ModesViewHolder holder1 = holderList.get(i);
                                            if (holder1 != null) {
                                                ModeControl modeSpec = new ModeControl();

                                                if (holder1.modeNameValue.getText() != null)
                                                    modeSpec.setName(holder1.modeNameValue.getText().toString());
                                                if (holder1.modeValueValue.getText() != null)
                                                    modeSpec.setValue(holder1.modeValueValue.getText().toString());

                                                mDataSet.set(i, modeSpec);
                                            }
                                        }
                                        mDataSet.remove(removeIndex);
                                        holderList.clear();
                                        notifyDataSetChanged();
                                    })
                            .setNegativeButton(R.string.Cancel, null)
                            .create();

            dialog.show();

            // The dialog's buttons can only be fetched after show(), so the delete colour is
            // applied here.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(context.getResources().getColor(R.color.delete_color));
        }
    }

    private void showErrors(ModesViewHolder holder, int position) {
        if (showEmptyError) {
            showEmptyError = false;
        }

        // The dialog shows once. duplicateIndex is then reset so that later rebinds of this row do
        // not repeat it.
        if (duplicateIndex == position) {
            showErrorValueDialog(R.string.ModeValueDuplicateErrorMessage, holder.modeValueLabel);
            duplicateIndex = -1;
        }
    }

    public boolean isModesListEmpty() {
        return  mDataSet.isEmpty();
    }

    /**
     * Returns true when a row is invalid, after showing a dialog for the first problem found:
     * empty name, then empty value, then a value that is not a whole number in 0..255. Only when
     * every row passes are the edits copied into mDataSet.
     */
    public boolean isModesListInvalidValid() {
        for (int i = 0; i < mDataSet.size(); i++) {
            ModesViewHolder holder = holderList.get(i);
            if (holder != null) {
                // Checks run in this order per row, and the first failure stops the scan. Rows
                // without a bound holder are not checked.
                if (holder.modeNameValue.getText() != null && holder.modeNameValue.getText().toString().isEmpty()) {
                    showErrorNameDialog(R.string.ModeNameEmptyErrorMessage, holder.modeNameLabel);
                    return true;
                } else if (holder.modeValueValue.getText() != null && holder.modeValueValue.getText().toString().isEmpty()) {
                    showErrorValueDialog(R.string.ModeValueEmptyErrorMessage, holder.modeValueLabel);
                    return true;
                } else if (holder.modeValueValue.getText() != null &&
                        (!holder.modeValueValue.getText().toString().matches("0*\\d{1,3}") || Integer.parseInt(holder.modeValueValue.getText().toString()) > 255)) {
                    showErrorValueDialog(R.string.ModeValueNotValidErrorMessage, holder.modeValueLabel);
                    return true;
                }
            }
        }
        // Reached only when every bound row passed. It copies the edits and rebinds the list.
        saveCurrentData();

        return false;
    }

    /**
     * The name field's error text is set and it receives focus only when the user presses OK.
     */
    private void showErrorNameDialog(int messageId, TextInputLayout modeNameLabel) {
        Context context = modeNameLabel.getContext();
        new AlertDialog.Builder(context)
                .setTitle(R.string.Attention)
                .setMessage(messageId)
                .setPositiveButton(R.string.OK, (dialog, id) -> {
                    modeNameLabel.setError(context.getString(R.string.PlaceholderModeCaseName));
                    modeNameLabel.requestFocus();
                })
                .create().show();
    }

    /**
     * Same as showErrorNameDialog, but for the value field.
     */
    private void showErrorValueDialog(int messageId, TextInputLayout modeValueLabel) {
        Context context = modeValueLabel.getContext();
        new AlertDialog.Builder(context)
                .setTitle(R.string.Attention)
                .setMessage(messageId)
                .setPositiveButton(R.string.OK, (dialog, id) -> {
                    modeValueLabel.setError(context.getString(R.string.PlaceholderModeCaseValue));
                    modeValueLabel.requestFocus();
                })
                .create().show();
    }

    /**
     * Compares every pair of rows in mDataSet as integers, so "07" and "7" count as equal. Each
     * value must parse as an int, or parseInt throws.
     */
    public boolean isModesListDuplicates() {
        int i =  0;
        while (i < mDataSet.size() - 1) {
            // The pre-increment makes i - 1 the outer row and starts j one past it. For three rows
            // this compares (0,1), (0,2) and then (1,2).
            for (int j = ++i; j < mDataSet.size(); j++) {
                ModeControl modePrev = mDataSet.get(i - 1);
                ModeControl modeNext = mDataSet.get(j);
                if (Integer.parseInt(modePrev.getValue()) == Integer.parseInt(modeNext.getValue())) {
                    duplicateIndex = i - 1;
                    // Rebinding the first row of the pair makes onBindViewHolder call showErrors,
                    // which shows the duplicate dialog.
                    notifyItemChanged(i - 1);
                    return true;
                }
            }
        }
        return false;
    }

    public void addItemAndSetEmptyListError() {
        saveCurrentData();
        ModeControl modeSpec = new ModeControl();
        modeSpec.setName("");
        modeSpec.setValue("");
        mDataSet.add(modeSpec);

        showEmptyError = true;
        // When the list was empty before the call, position 0 is the blank row just added.
        notifyItemChanged(0);
    }

    public List<ModeControl> getModes() {
        // Returns the live list, not a copy.
        return mDataSet;
    }

    @NonNull
    @Override
    public ModesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_mode_layout, parent, false);
        return new ModesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ModesViewHolder holder, int position) {
        // Setting text from mDataSet replaces whatever a recycled holder showed for its previous
        // row.
        holder.modeNameValue.setText(mDataSet.get(position).getName());
        configureEditText(holder.modeNameLabel, holder.modeNameValue);

        holder.modeValueValue.setText(mDataSet.get(position).getValue());
        configureEditText(holder.modeValueLabel, holder.modeValueValue);

        // The listener keeps the position from bind time, and removeItem uses it as the holderList
        // key.
        holder.modeDelete.setOnClickListener(new OnClickDeleteMode(position, this));

        // Only the last row takes focus. Every other row has the end icons of both fields hidden
        // and switched off.
        if (position == mDataSet.size() - 1) {
            holder.modeNameValue.requestFocus();
        } else {
            holder.modeNameLabel.setEndIconVisible(false);
            holder.modeNameLabel.setEndIconMode(TextInputLayout.END_ICON_NONE);
            holder.modeValueLabel.setEndIconVisible(false);
            holder.modeValueLabel.setEndIconMode(TextInputLayout.END_ICON_NONE);
        }

        // Drops the entry this holder had under an earlier position, then records it under the
        // current one. The holderList comment gives the reason.
        holderList.values().remove(holder);
        holderList.put(position, holder);

        // Runs after registration, so any dialog is shown against this row's value field.
        showErrors(holder, position);
    }

    private void configureEditText(TextInputLayout inputLayout, TextInputEditText inputEditText) {
        inputEditText.addTextChangedListener(new ClearErrorTextHelper(inputLayout));
        inputEditText.setOnFocusChangeListener(new TextInputLayoutClearButton(inputLayout));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    /**
     * Forwards a delete tap to removeItem with the row position captured when the row was bound.
     */
    private static class OnClickDeleteMode implements View.OnClickListener {

        private final int position;
        private final ModesAdapter modesAdapter;

        public OnClickDeleteMode(int position, ModesAdapter modesAdapter) {
            this.position = position;
            this.modesAdapter = modesAdapter;
        }

        @Override
        public void onClick(View view) {
            this.modesAdapter.removeItem(this.position);
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binds reuse them.
     */
    public static class ModesViewHolder extends RecyclerView.ViewHolder  {

        private final TextInputLayout modeNameLabel;
        private final TextInputEditText modeNameValue;
        private final TextInputLayout modeValueLabel;
        private final TextInputEditText modeValueValue;
        private final ImageView modeDelete;

        public ModesViewHolder(View modeSpecView) {
            super(modeSpecView);

            modeNameLabel = modeSpecView.findViewById(R.id.mode_name_label);
            modeNameValue = modeSpecView.findViewById(R.id.mode_name_value);

            modeValueLabel = modeSpecView.findViewById(R.id.mode_value_label);
            modeValueValue = modeSpecView.findViewById(R.id.mode_value_value);

            modeDelete = modeSpecView.findViewById(R.id.mode_delete);
        }
    }
}
