/*
 * Lists the files found on external storage, grouped under directory header rows, and turns the
 * user's choice into ConversionJob entries before finishing with RESULT_OK. LoadFilesTask scans
 * storage off the main thread, stores the grouped list in AppSettings and copies it into allFiles.
 * Its onPostExecute then reads the list back into files, wires up the search bar and calls
 * showFileList. Selection works by single tap or, for subscribed or all-conversions buyers, by
 * multi-choice action mode. Search runs SearchFilesTask, which swaps files for a filtered copy.
 * FileListAdapter reads the files field directly, so every swap followed by notifyDataSetChanged
 * changes what the list shows.
 */
package com.cyvetix.powerpointtopdf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.AppSettings;
import com.cyvetix.powerpointtopdf.model.ConversionJob;
import com.cyvetix.powerpointtopdf.model.FileItem;
import com.cyvetix.powerpointtopdf.model.FileUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class FileChooserListActivity extends AppCompatActivity {

    /**
     * Rows currently shown. Depending on state, it refers to the AppSettings list, a list of
     * search matches, or allFiles. FileListAdapter and the click handlers always read this field
     * rather than their own copy.
     */
    private ArrayList<FileItem> files;
    /**
     * Full grouped list, filled by LoadFilesTask in the background. Search filters from it, and
     * closing search points files back at it.
     */
    private ArrayList<FileItem> allFiles = new ArrayList<>();
    private ListView listView;
    private LinearLayout progressBar;
    private LinearLayout searchBar;
    private ImageView searchIcon;
    private ImageView searchCloseIcon;
    private TextView toolbarTitle;
    private TextView noFilesText;
    private EditText searchEditText;
    private String searchQuery;
    private FileListAdapter fileAdapter;
    /**
     * True while the search bar is open, so the keyboard is hidden once before the activity
     * finishes or search closes.
     */
    private boolean searchActive;

    private AppPreferences prefs;

    /**
     * The job list from AppSettings. Selections clear and refill this same list in place; the
     * reference is never replaced.
     */
    private ArrayList<ConversionJob> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserListActivity onCreate()");
        setContentView(R.layout.activity_list_file_chooser);

        prefs = new AppPreferences(this);
        progressBar = findViewById(R.id.filechooser_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        searchBar = findViewById(R.id.search_bar);
        searchIcon = findViewById(R.id.search_icon);
        searchCloseIcon = findViewById(R.id.search_bar_close_icon);
        toolbarTitle = findViewById(R.id.toolbar_title);
        searchEditText = findViewById(R.id.search_bar_edittext);
        noFilesText = findViewById(R.id.no_pdf_files_found);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        listView = findViewById(R.id.filechooser_activity_list_view);

        // The scan runs asynchronously, but its onPostExecute runs on the main thread after
        // onCreate returns, so results is assigned before any click handler can use it.
        new LoadFilesTask().execute();
        results = AppSettings.getInstance(this).getConversionJobs();

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like back; the item is still passed on to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For an ordered broadcast of the notification action, this sets the result code to
     * RESULT_CANCELED for whatever sees the broadcast after this receiver.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }

    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter(
                "com.cyvetix.powerpointtopdf.ACTION_SHOW_NOTIFICATION");

        // Only senders holding the named permission reach this receiver, and only while the
        // activity is started.
        registerReceiver(resultReceiver, intentFilter,
                "com.cyvetix.powerpointtopdf.PRIVATE", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the options menu stays empty; returning true still lets it be
        // displayed.
        return true;
    }

    /**
     * Requires files to be non-null, which onPostExecute guarantees before calling. A new adapter
     * is built on every call.
     */
    private void showFileList(){

        fileAdapter = new FileListAdapter(files);

        if (files.size() >= 1) {
            listView.setVisibility(View.VISIBLE);
            noFilesText.setVisibility(View.GONE);
            listView.setAdapter(fileAdapter);
            listView.setDivider(null);
            listView.setDividerHeight(0);
            // Multi-selection is offered only to subscribers or all-conversions buyers; everyone
            // else can pick one file by tapping.
            if (prefs.isUserSubscribed() || prefs.isAllConversionsPurchase()) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                        // If directory is selected, check all files listed under it
                        if (Objects.requireNonNull(fileAdapter.getItem(position)).isDirectory()) {
                            // Walks forward from a directory row and checks each file row until
                            // the next directory row. Example: for rows [dirA, a1, a2, dirB, b1],
                            // a change on row 0 checks rows 1 and 2 and stops at 3. Checking file
                            // rows re-enters this callback, but those rows are not directories, so
                            // the loop does not recurse.
                            for (int i = position + 1; i < fileAdapter.getCount(); i++) {
                                if (!Objects.requireNonNull(fileAdapter.getItem(i)).isDirectory()) {
                                    listView.setItemChecked(i, true);
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_action_mode, menu);
                        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_mode_convert:

                                // Get list of selected checkbox positions
                                ArrayList<FileItem> selectedFiles = new ArrayList<>();

                                // Directory rows are skipped even when checked. Each chosen file
                                // is copied so later changes to files do not affect the selection.
                                for(int i = 0; i < fileAdapter.getCount(); i++){
                                    if(listView.isItemChecked(i) && (!fileAdapter.getItem(i).isDirectory())){
                                        FileItem copy = new FileItem();
                                        FileUtils.copyFileItem(fileAdapter.getItem(i), copy);
                                        selectedFiles.add(copy);
                                    }
                                }
                                // At 101 or more files the toast is shown and the action mode
                                // stays open with nothing converted.
                                if(selectedFiles.size()> 100){
                                    Toast.makeText(FileChooserListActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                                    return true;
                                }else if(selectedFiles.size() > 0 && selectedFiles.get(0).getType() != null){
                                    // Each selected file must share the first one's type. For
                                    // example, pptx, pptx, docx stops at index 2 with a toast.
                                    // When the first type is null, this check is skipped entirely.
                                    String firstType = selectedFiles.get(0).getType();
                                    for(int i = 1; i < selectedFiles.size(); i++){
                                        if(!firstType.equals(selectedFiles.get(i).getType())){
                                            Toast.makeText(FileChooserListActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                }
                                // With zero files selected, both checks pass, so results ends up
                                // empty and the activity still finishes with RESULT_OK.
                                results.clear();
                                for(int i = 0; i < selectedFiles.size(); i++) {
                                    String path = selectedFiles.get(i).getDirectoryPath();
                                    ConversionJob job = new ConversionJob();
                                    job.setFileName(selectedFiles.get(i).getName());
                                    job.setType(1);
                                    job.setStatus("RUNNING");
                                    job.setDate(FileUtils.getCurrentDate());
                                    job.setFilePath(path + File.separator + selectedFiles.get(i).getName());
                                    // The extension is the text after the last dot.
                                    // "deck.final.pptx" gives "pptx". A name without a dot gives
                                    // lastIndexOf −1 + 1 = 0, which yields the whole name.
                                    job.setExtension(selectedFiles.get(i).getName().substring(selectedFiles.get(i).getName().lastIndexOf(".") + 1, selectedFiles.get(i).getName().length()));
                                    // The size is read from disk using the path just built, so
                                    // setFilePath must come first.
                                    job.setFileSize(FileUtils.formatFileSize(new File(job.getFilePath()).length()));
                                    results.add(job);
                                }
                                // The keyboard is hidden while the search field still has focus,
                                // before finish() tears down the window.
                                if (searchActive) {
                                    hideKeyboard(FileChooserListActivity.this);
                                    searchActive = false;
                                }
                                setResult(RESULT_OK);
                                finish();
                                return true;
                            // Unchecks every checked row but leaves the action mode open.
                            case R.id.action_mode_convert_deselect_all:
                                for(int i = 0; i < fileAdapter.getCount(); i++){
                                    if(listView.isItemChecked(i)){
                                        listView.setItemChecked(i, false);
                                    }
                                }
                                return true;
                        }
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Taps on directory header rows do nothing; only file rows start a job.
                    if (!files.get(position).isDirectory()) {
                        String path = files.get(position).getDirectoryPath();
                        // The name without its extension, if it has one.
                        String filename = files.get(position).getName().replaceFirst("\\.[^.]*$", "");
                        //Sets the return type to successful
                        setResult(Activity.RESULT_OK);
                        // Builds the same kind of job as the multi-select path, but for the single
                        // tapped row.
                        ConversionJob job = new ConversionJob();
                        job.setFileName(files.get(position).getName());
                        job.setType(1);
                        job.setStatus("RUNNING");
                        job.setDate(FileUtils.getCurrentDate());
                        job.setFilePath(path + File.separator + files.get(position).getName());
                        job.setFileSize(FileUtils.formatFileSize(new File(job.getFilePath()).length()));
                        job.setExtension(files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".") + 1, files.get(position).getName().length()));

                        // A single tap replaces any jobs already in the shared list with just this
                        // one.
                        results.clear();
                        results.add(job);
                        if (searchActive) {
                            hideKeyboard(FileChooserListActivity.this);
                            searchActive = false;
                        }
                        finish();
                    }
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            noFilesText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row count and rows come from the outer files field, not from the list given to super.
     * Reassigning files therefore takes effect on the next notifyDataSetChanged.
     */
    private class FileListAdapter extends ArrayAdapter<FileItem> {
        public FileListAdapter(ArrayList<FileItem> files) {
            // Resource 0 is passed because getView inflates its own layouts.
            super(FileChooserListActivity.this, 0, files);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public FileItem getItem(int position) {
            // Rows, like their count, come from files.
            return files.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // 0 marks a directory header and 1 a file row. getView uses this to choose a layout
            // for a fresh row.
            return files.get(position).isDirectory() ? 0 : 1;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            if (convertView == null) {
                if (getItemViewType(position) == 0) {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                }
            }

            // A recycled view may have either layout. The presence of directory_path shows that it
            // is a directory layout.
            TextView tw = convertView.findViewById(R.id.directory_path);

            if (tw != null) {
                if (files.get(position).isDirectory()) {
                    ((TextView) convertView.findViewById(R.id.directory_path))
                            .setText(files.get(position).getDirectoryPath());
                } else {
                    // A directory layout was recycled for a file row, so a fresh file layout is
                    // inflated instead of reusing it.
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                    TextView filenametw = convertView.findViewById(R.id.filename_textview);
                    TextView filesizetw = convertView.findViewById(R.id.filesize_textview);
                    // The display name drops the extension, if there is one.
                    filenametw.setText(files.get(position).getName().replaceFirst("\\.[^.]*$", ""));
                    filesizetw.setText(files.get(position).getSize());
                    ImageView iconImageView = convertView.findViewById(R.id.file_icon);
                    iconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            FileUtils.getIconResource(files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".") + 1, files.get(position).getName().length()))));
                }
            } else {
                if (!files.get(position).isDirectory()) {
                    TextView filenametw = convertView.findViewById(R.id.filename_textview);
                    TextView filesizetw = convertView.findViewById(R.id.filesize_textview);
                    filenametw.setText(files.get(position).getName().replaceFirst("\\.[^.]*$", ""));
                    filesizetw.setText(files.get(position).getSize());
                    ImageView iconImageView = convertView.findViewById(R.id.file_icon);
                    iconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            FileUtils.getIconResource(files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".") + 1, files.get(position).getName().length()))));
                } else {
                    // A file layout was recycled for a directory row, so a directory layout is
                    // inflated.
                    convertView = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                    ((TextView) convertView.findViewById(R.id.directory_path))
                            .setText(files.get(position).getDirectoryPath());
                }
            }
            return convertView;
        }
    }

    /**
     * Read-only storage also counts, since the scan only lists files.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private class LoadFilesTask extends AsyncTask<Void, Void, Void> {
        private boolean storageMounted;

        @Override
        protected Void doInBackground(Void... params) {

            ArrayList<FileItem> newFileList = new ArrayList<>();

            // When storage is not readable, nothing is saved, and onPostExecute shows whatever
            // AppSettings already returns.
            storageMounted = isExternalStorageReadable();

            if (storageMounted) {
                // The all-conversions purchase selects collectAllFiles; otherwise collectFiles is
                // used. Both fill newFileList from the storage root.
                if (prefs.isAllConversionsPurchase()) {
                    AppSettings appSettings = AppSettings.getInstance(FileChooserListActivity.this);
                    FileUtils.collectAllFiles(Environment.getExternalStorageDirectory(), newFileList);
                    appSettings.saveFileList(newFileList);
                } else {
                    AppSettings appSettings = AppSettings.getInstance(FileChooserListActivity.this);
                    FileUtils.collectFiles(Environment.getExternalStorageDirectory(), newFileList);
                    appSettings.saveFileList(newFileList);
                }
                // Overwrites the flat list just saved with the directory-grouped version, which is
                // what the adapter's header logic expects.
                AppSettings.getInstance(FileChooserListActivity.this)
                        .saveFileList(FileUtils.groupByDirectory(newFileList));

                // allFiles is filled on the background thread. The main thread reads it only after
                // onPostExecute has run.
                FileUtils.copyFileList(AppSettings.getInstance(FileChooserListActivity.this)
                        .getFileItems(), allFiles);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void v) {
            progressBar.setVisibility(View.GONE);

            // files and allFiles are separate lists, so search can replace files while allFiles
            // keeps the full set.
            files = AppSettings.getInstance(FileChooserListActivity.this).getFileItems();

            if(files != null && files.size() > 0) {
                searchIcon.setVisibility(View.VISIBLE);
                searchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchBar.setVisibility(View.VISIBLE);
                        searchEditText.setVisibility(View.VISIBLE);
                        searchEditText.requestFocus();
                        // Each keystroke stores the query and starts a new SearchFilesTask. Tasks
                        // finish in order on AsyncTask's default serial executor.
                        searchEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence str, int i, int i1, int i2) {
                                searchQuery = str.toString();
                                new SearchFilesTask().execute();
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                        // Opening search fakes a tap on the field right after requesting focus on
                        // it.
                        tapSearchField();
                        searchActive = true;
                        searchCloseIcon.setVisibility(View.VISIBLE);
                        toolbarTitle.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.GONE);
                        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (searchActive) {
                                    hideKeyboard(FileChooserListActivity.this);
                                    searchActive = false;
                                }
                                toolbarTitle.setVisibility(View.VISIBLE);
                                searchIcon.setVisibility(View.VISIBLE);
                                // files is restored before the text is cleared. Clearing the text
                                // fires onTextChanged with "", and that search matches every name,
                                // leaving files as a copy of allFiles.
                                files = allFiles;
                                searchEditText.setText("");
                                searchEditText.setVisibility(View.GONE);
                                searchCloseIcon.setVisibility(View.GONE);
                                searchBar.setVisibility(View.GONE);
                                fileAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });

                showFileList();
            } else {
                noFilesText.setVisibility(View.VISIBLE);
            }
        }
    }

    private class SearchFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Copies of matching items are collected here, so the adapter never shares rows with
         * allFiles.
         */
        ArrayList<FileItem> matches = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            for (int i = 0; i < allFiles.size(); i++) {
                // The match is a case-insensitive substring test. "Deck" matches "my_deck.pptx",
                // and an empty query matches every row. The test also applies to directory header
                // rows.
                if (allFiles.get(i).getName().toLowerCase().contains(searchQuery.toLowerCase())) {
                    FileItem copy = new FileItem();
                    FileUtils.copyFileItem(allFiles.get(i), copy);
                    matches.add(copy);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void v) {
            // matches is never null. When nothing matches, the list stays GONE from onPreExecute
            // and only the empty-state text shows.
            progressBar.setVisibility(View.INVISIBLE);

            files = matches;

            if (files != null && files.size() > 0) {
                fileAdapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                noFilesText.setVisibility(View.GONE);
            } else {
                noFilesText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a touch-up event at the field's top-left corner, with an event time 100 ms after now,
     * and dispatches it straight to the search EditText.
     */
    public void tapSearchField() {
        final long SDELAY = 100;
        long eventTime = SystemClock.uptimeMillis() + SDELAY;

        MotionEvent motionEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(), eventTime, MotionEvent.ACTION_UP, 0.0f, 0.0f, 0
        );

        searchEditText.dispatchTouchEvent(motionEvent);
    }

    /**
     * Relies on the activity having a focused view; its window token identifies the window whose
     * soft input is hidden.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }
}
