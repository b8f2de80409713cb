/*
 * Shows the stored conversion records in a list and starts new conversions. The choose button
 * opens FileChooserListActivity for a result. When it succeeds, the picks held by AppSettings are
 * saved through AppPreferences and a PDF creation job is scheduled. While the screen is resumed, a
 * receiver reloads the list from AppPreferences whenever a refresh or download-progress broadcast
 * arrives. onResume also reloads it once, so changes made while the screen was paused still
 * appear.
 */
package com.cyvetix.powerpointtopdf.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.AppSettings;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.model.FileUtils;
import com.cyvetix.powerpointtopdf.model.FileViewHolder;
import com.cyvetix.powerpointtopdf.pdfcreation.PDFCreationJob;

import java.io.File;
import java.util.ArrayList;

/**
 * The list of conversions, and the start of a new one through the file chooser.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Ties onActivityResult back to the chooser started from the button; results with any other
     * code are ignored there.
     */
    private static final int REQUEST_PICK_FILES = 1;
    /**
     * Both are requested together in onCreate, but only the write permission at index 1 is checked
     * before asking.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private AppPreferences prefs;
    /**
     * reloadRecords replaces this list whole rather than editing it. The adapter reads the field
     * on every call, so each swap must be followed by notifyDataSetChanged.
     */
    private ArrayList<ConversionJob> records = new ArrayList<>();

    /**
     * Binds rows straight from records by position, so its count and its rows change only when
     * reloadRecords swaps the list.
     */
    private final RecyclerView.Adapter<FileViewHolder> adapter = new RecyclerView.Adapter<FileViewHolder>() {
        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_record_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            ConversionJob record = records.get(position);
            holder.filenameText.setText(record.getFileName());
            holder.statusText.setText(record.getStatus());
            // The icon follows the record's extension as getIconResource maps it: jpg, jpeg and
            // png get the image icon, pdf gets the PDF icon and anything else, null included, gets
            // the generic one.
            holder.fileIcon.setImageResource(FileUtils.getIconResource(record.getExtension()));
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadRecords();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = new AppPreferences(this);

        RecyclerView recyclerView = findViewById(R.id.records_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.choose_files_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(MainActivity.this, FileChooserListActivity.class), REQUEST_PICK_FILES);
            }
        });

        if (ContextCompat.checkSelfPermission(this, STORAGE_PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.cyvetix.powerpointtopdf.ACTION_REFRESH_UI");
        filter.addAction("com.cyvetix.powerpointtopdf.ACTION_DOWNLOAD_PROGRESS");
        // Only broadcasters holding the app's PRIVATE permission reach this receiver. Registering
        // here pairs with the unregister in onPause, so it listens only while the screen is
        // resumed.
        registerReceiver(refreshReceiver, filter, "com.cyvetix.powerpointtopdf.PRIVATE", null);
        // Broadcasts sent while the screen was paused were not received, so the list is reloaded
        // once on every resume.
        reloadRecords();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(refreshReceiver);
    }

    private void reloadRecords() {
        records = prefs.getFileRecordList();
        adapter.notifyDataSetChanged();
    }

    /** The chooser's picks become the queue of the PDF creation job. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_FILES || resultCode != RESULT_OK) {
            return;
        }
        // This is the same list object the chooser filled, so the path rewrite below also changes
        // what AppSettings holds.
        ArrayList<ConversionJob> jobs = AppSettings.getInstance(this).getConversionJobs();
        for (ConversionJob job : jobs) {
            job.setFilePath(Uri.fromFile(new File(job.getFilePath())).toString());
        }
        prefs.saveFileList(jobs);
        PDFCreationJob.schedule(this, 0, 0, 0);
    }
}
