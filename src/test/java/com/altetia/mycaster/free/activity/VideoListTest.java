/*
 * Checks the recordings tab of the home settings screen against a media store content provider
 * backed by an in-memory SQLite video table. The provider answers queries only while
 * READ_EXTERNAL_STORAGE is granted, so the test first sees an empty list and the no-videos text,
 * then grants the permission the tab asked for and expects one row whose click starts a view
 * intent. addVideo fills the table through the provider's insert.
 */
package com.altetia.mycaster.free.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.altetia.mycaster.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * DEVICE STAND-IN (tests only): the phone's media store, reduced to its video table. It runs
     * the app's query on SQLite and, like the phone, shows other files only to an app holding
     * READ_EXTERNAL_STORAGE.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Created in onCreate and kept for the life of this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match the MediaStore video columns, so the app's projection, selection
            // and sort order run against this table.
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, duration INTEGER, resolution TEXT, _size INTEGER, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without the permission the answer is an empty cursor with only an _id column, so the
            // app sees no videos rather than an error.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return new MatrixCursor(new String[]{"_id"});
            }
            return db.query("video", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given URI with the new row id appended; in a fresh table the first
            // insert gets id 1, which the viewer intent is checked against.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("video", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Every row gets a 65000 ms duration; _size comes from file.length(), which is 0 for the
     * second file because it is never written to disk.
     */
    private static void addVideo(ContentProvider store, File file, String resolution, long taken) throws Exception {
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("duration", 65000);
        row.put("resolution", resolution);
        row.put("_size", file.length());
        row.put("datetaken", taken);
        store.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
    }

    @Test
    public void recordingsListShowsTheRecordedVideoAfterTheGrantAndOpensIt() throws Exception {
        // Registered under the "media" authority, the one MediaStore content URIs use, so the
        // app's queries reach this provider.
        ContentProvider store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The recording lives under DCIM/myCasterLiveStream in the temp directory, while the
        // second row points into DCIM/Camera.
        File folder = new File(System.getProperty("java.io.tmpdir"), "DCIM/myCasterLiveStream");
        folder.mkdirs();
        File recording = new File(folder, "live.mp4");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // 2048 zero bytes give the recording a nonzero size.
            out.write(new byte[2048]);
        }
        recording.deleteOnExit();
        addVideo(store, recording, "1280x720", 1700000000000L);
        addVideo(store, new File(System.getProperty("java.io.tmpdir"), "DCIM/Camera/holiday.mp4"), "1920x1080", 1700000500000L);

        MainHomeSettingActivity screen = MainHomeSettingActivityTest.open();
        screen.findViewById(R.id.tab_videos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(screen.getString(R.string.setting_no_videos), MainHomeSettingActivityTest.text(screen, R.id.tv_error));

        // the user grants the storage permission the list asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The grant on the application is what the provider checks; the callback is what the
        // screen reacts to, so both are needed.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Two rows exist but only one is listed: the row from DCIM/Camera is left out.
        assertEquals(1, list.getAdapter().getCount());
        // Measured and laid out so the list has a child view for performItemClick to click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        shadowOf(list).performItemClick(0);

        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/mp4", viewer.getType());
        // Row id 1 is the recording, since it was inserted first into the fresh table.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), viewer.getData());
    }
}
