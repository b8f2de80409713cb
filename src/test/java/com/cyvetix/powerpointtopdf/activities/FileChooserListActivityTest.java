/*
 * Drives the file chooser activity under Robolectric against files created on the shadowed
 * external storage. It checks the rows the chooser lists and what a tap or a multi-select convert
 * writes to AppSettings' conversion jobs. It also checks how search and the purchase flags change
 * the list. Each test creates its files and sets its flags before open(), because open() builds
 * the activity and waits for its storage scan to end. search() and selection() then work on the
 * list that open() stored, and row positions follow the grouped layout of a folder header followed
 * by its files.
 */
package com.cyvetix.powerpointtopdf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.powerpointtopdf.R;
import com.cyvetix.powerpointtopdf.TestHost;
import com.cyvetix.powerpointtopdf.model.AppPreferences;
import com.cyvetix.powerpointtopdf.model.AppSettings;
import com.cyvetix.powerpointtopdf.model.ConversionJob;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserListActivityTest {

    private Application context;
    /**
     * Set by open() and read by search(), selection() and every test body, so open() has to run
     * first.
     */
    private FileChooserListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted before any chooser is built, since every test's files
        // live under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates an empty file at the path under the external storage directory, making its parent
     * folders first. An existing file is left as it is, because createNewFile then returns false
     * and the result is ignored. MainActivityTest calls it too, which is why it is static and
     * package-visible.
     */
    static File makeFile(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Opens the chooser and waits until its storage scan is shown. */
    private void open() throws Exception {
        activity = Robolectric.buildActivity(FileChooserListActivity.class).setup().get();
        // waitFor runs the main looper while it polls, so results posted back from the scan reach
        // the views. A scan that never hides the progress bar fails the test after ten seconds.
        TestHost.waitFor(() -> activity.findViewById(R.id.filechooser_progress_bar).getVisibility() == View.GONE);
        // Looked up only after the wait, so the tests read a list that already holds the scan's
        // rows.
        list = activity.findViewById(R.id.filechooser_activity_list_view);
    }

    /** The multi-select listener, as the list calls it from its action mode. */
    private AbsListView.MultiChoiceModeListener selection() {
        // The ListView keeps the listener wrapped in a private callback object. Both private
        // fields are read by reflection so that onActionItemClicked can be called directly,
        // without a real action mode.
        Object wrapper = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
        return ReflectionHelpers.getField(wrapper, "mWrapped");
    }

    /** Opens the search bar, types the query and waits until one matching row is shown. */
    private void search(String query) throws Exception {
        activity.findViewById(R.id.search_icon).performClick();
        // The text field is looked up after the icon's click has opened the search bar.
        EditText search = activity.findViewById(R.id.search_bar_edittext);
        // Robolectric's activity reports the focused view only when told, as a device does by itself.
        shadowOf(activity).setCurrentFocus(search);
        // Setting the text starts the filter. The wait demands exactly one row, so a query has to
        // match a single file, and the folder header is expected to drop out of the filtered list.
        search.setText(query);
        TestHost.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
    }

    @Test
    public void tapOnAFileReturnsItsJob() throws Exception {
        File cat = makeFile("Pictures/cat.jpg");
        makeFile("Pictures/dog.png");
        open();

        // Rows: the Pictures header, cat.jpg, dog.png.
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is cat.jpg, the row after the Pictures header. No row view is passed, only
        // the position and id.
        list.performItemClick(null, 1, 1);

        // One tap both finishes the chooser with RESULT_OK and stores exactly one job. Its
        // extension is the suffix without the dot, so "cat.jpg" gives "jpg".
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<ConversionJob> jobs = AppSettings.getInstance(context).getConversionJobs();
        assertEquals(1, jobs.size());
        assertEquals(cat.getPath(), jobs.get(0).getFilePath());
        assertEquals("jpg", jobs.get(0).getExtension());
    }

    @Test
    public void searchNarrowsTheListAndClosingRestoresIt() throws Exception {
        makeFile("Pictures/cat.jpg");
        makeFile("Pictures/dog.png");
        open();

        // The query is upper case and the file name lower case, so the match is expected to ignore
        // case and leave only cat.jpg.
        search("CAT");

        activity.findViewById(R.id.search_bar_close_icon).performClick();
        // Closing the search has to bring back all three rows, header included, and hide the
        // search bar.
        TestHost.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
    }

    @Test
    public void filesCheckedInASearchAreTheOnesConverted() throws Exception {
        // A subscribed user gets the multi-select mode this test needs. Without a flag the list
        // stays in CHOICE_MODE_NONE, as multiSelectIsOnlyForPayingUsers checks.
        new AppPreferences(context).setUserSubscribed(true);
        makeFile("Pictures/cat.jpg");
        File dog = makeFile("Pictures/dog.jpg");
        open();

        search("dog");

        // In the filtered list, position 0 is dog.jpg. The check has to map to the file shown
        // there, not to row 0 of the full list, which is the Pictures header.
        list.setItemChecked(0, true);
        // Calls the convert action directly through the listener read by reflection; no action
        // mode is passed.
        selection().onActionItemClicked(null, new RoboMenuItem(R.id.action_mode_convert));

        List<ConversionJob> jobs = AppSettings.getInstance(context).getConversionJobs();
        assertEquals(1, jobs.size());
        assertEquals(dog.getPath(), jobs.get(0).getFilePath());
    }

    @Test
    public void aFileWithoutExtensionIsListedAndPicked() throws Exception {
        new AppPreferences(context).setAllConversionsPurchase(true);
        // The name has no dot, so there is no extension to match or show.
        File notes = makeFile("Documents/notes");
        open();

        // Rows: the Documents header, notes.
        View row = list.getAdapter().getView(1, null, list);
        // getView builds row 1 on its own, and its name text is expected to be the bare name with
        // nothing added.
        assertEquals("notes", ((TextView) row.findViewById(R.id.filename_textview)).getText().toString());
        list.performItemClick(null, 1, 1);
        assertEquals(notes.getPath(), AppSettings.getInstance(context).getConversionJobs().get(0).getFilePath());
    }

    @Test
    public void emptyStorageShowsTheNoFilesText() throws Exception {
        // No files are created, so the scan finds nothing and the no-files text must be visible.
        open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_pdf_files_found).getVisibility());
    }

    @Test
    public void multiSelectIsOnlyForPayingUsers() throws Exception {
        makeFile("Pictures/cat.jpg");
        open();
        // With neither a subscription nor a purchase flag set, the list allows no checked rows at
        // all.
        assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
    }

    @Test
    public void convertingFilesOfTwoTypesIsRefused() throws Exception {
        new AppPreferences(context).setUserSubscribed(true);
        makeFile("Pictures/cat.jpg");
        makeFile("Pictures/dog.png");
        open();

        // Rows 1 and 2 are cat.jpg and dog.png, two different extensions.
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        selection().onActionItemClicked(null, new RoboMenuItem(R.id.action_mode_convert));

        // The convert action is refused with the only_one_type toast, and the chooser stays open
        // without a result.
        assertEquals(context.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkingAFolderChecksItsFilesForConversion() throws Exception {
        new AppPreferences(context).setAllConversionsPurchase(true);
        makeFile("Pictures/a.jpg");
        makeFile("Pictures/b.jpg");
        makeFile("Scans/c.jpg");
        open();

        // Rows: Pictures, a.jpg, b.jpg, Scans, c.jpg.
        list.setItemChecked(0, true);
        // Checking the Pictures header at row 0 checks a.jpg and b.jpg but not c.jpg at row 4,
        // which sits under the Scans header.
        assertTrue(list.isItemChecked(1));
        assertTrue(list.isItemChecked(2));
        assertFalse(list.isItemChecked(4));

        selection().onActionItemClicked(null, new RoboMenuItem(R.id.action_mode_convert));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Two jobs, for a.jpg and b.jpg: the header's files are converted, and the header itself
        // does not become a job.
        assertEquals(2, AppSettings.getInstance(context).getConversionJobs().size());
    }
}
