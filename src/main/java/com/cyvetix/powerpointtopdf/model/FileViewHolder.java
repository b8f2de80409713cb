/*
 * Holds the views of one file row in a RecyclerView list. Each view is looked up by id once in the
 * constructor, so the adapter can set text, icons and progress on a recycled row through these
 * public fields instead of searching the view tree again.
 */
package com.cyvetix.powerpointtopdf.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.powerpointtopdf.R;

public class FileViewHolder extends RecyclerView.ViewHolder {
    public TextView filenameText;
    public TextView statusText;
    public RelativeLayout rootLayout;
    public ProgressBar progressBar3;
    public ProgressBar progressBar2;
    public ImageView fileIcon;
    public ImageView tryAgainIcon;
    public ImageView dropDownIcon;
    public LinearLayout dropDownLayout;
    public TextView progressText;

    public FileViewHolder(View view) {
        // findViewById returns null for an id the row layout lacks, so every field relies on the
        // passed-in view containing all of these ids.
        super(view);
        filenameText = view.findViewById(R.id.filename_textview);
        statusText = view.findViewById(R.id.file_status_textview);
        progressBar3 = view.findViewById(R.id.progress_bar3);
        progressBar2 = view.findViewById(R.id.progress_bar2);
        fileIcon = view.findViewById(R.id.file_icon);
        tryAgainIcon = view.findViewById(R.id.try_again);
        rootLayout = view.findViewById(R.id.root_recycler_view);
        dropDownIcon = view.findViewById(R.id.drop_down_icon);
        dropDownLayout = view.findViewById(R.id.drop_down_layout);
        progressText = view.findViewById(R.id.progress_bar_text);
    }
}
