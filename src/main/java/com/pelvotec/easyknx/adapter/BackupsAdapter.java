/*
 * Shows a list of backup files in a RecyclerView, one row per BackupFile with its creation date
 * and name. When a row is tapped, its BackupFile is passed to the IFileClicked callback given to
 * the constructor. onCreateViewHolder inflates the row layout, and onBindViewHolder fills the row
 * and attaches a click listener that remembers the bound position. When clicked, that listener
 * reads the adapter's list and callback.
 */
package com.pelvotec.easyknx.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.helpers.IFileClicked;
import com.pelvotec.easyknx.models.BackupFile;

import java.util.List;

public class BackupsAdapter extends RecyclerView.Adapter<BackupsAdapter.BackupsViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes to this list are what
     * getItemCount and binding see.
     */
    private List<BackupFile> mDataset;
    private IFileClicked clicked;

    public BackupsAdapter(List<BackupFile> myDataset, IFileClicked c) {
        this.mDataset = myDataset;
        clicked = c;
    }

    /**
     * Stores only the position captured at bind time; the BackupFile is fetched from the adapter's
     * list when the click happens, not when the row is bound.
     */
    private static class ClickBackupFile implements View.OnClickListener {
        private int position;
        private BackupsAdapter adapter;

        public ClickBackupFile(int position, BackupsAdapter adapter) {
            this.position = position;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            adapter.clicked.onFileClicked(adapter.mDataset.get(position));
        }
    }

    @Override
    public BackupsViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_backups_layout, parent, false);
        return new BackupsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BackupsViewHolder holder, int position) {
        holder.fileCreated.setText(mDataset.get(position).getCreationDate());
        holder.fileName.setText(mDataset.get(position).getName());
        // A fresh listener is set on every bind, replacing the one left on a recycled holder from
        // its previous position.
        holder.itemView.setOnClickListener(new ClickBackupFile(position,this));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class BackupsViewHolder extends RecyclerView.ViewHolder {
        public TextView fileCreated;
        public TextView fileName;
        public BackupsViewHolder(View v) {
            super(v);
            fileCreated = v.findViewById(R.id.file_created);
            fileName = v.findViewById(R.id.file_name);

        }
    }



}
