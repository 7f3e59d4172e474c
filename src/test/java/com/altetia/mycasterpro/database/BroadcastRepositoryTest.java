/*
 * Exercises BroadcastRepository against the app's database. Rows 5 and 6 already exist when the
 * tests start. Each row is read by its id string, changed through ListItem setters and written
 * back with updateCommonBroadcast. After each test the static DatabaseHelper.instance is closed
 * and cleared.
 */
package com.altetia.mycasterpro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altetia.mycaster.free.AppApplication;
import com.altetia.mycasterpro.model.ListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRepositoryTest {

    @After
    public void closeDatabase() {
        // There is no null check here: every test opens the database through the repository, so
        // the instance is set by the time this runs.
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
    }

    @Test
    public void destinationIsSavedReadBackAndUpdated() {
        BroadcastRepository repository = new BroadcastRepository(AppApplication.getAppContext());
        ListItem rtmp = repository.getCommonBroadcast("6");
        assertEquals(6, rtmp.getId());
        // Row 6 starts with no server URL.
        assertNull(rtmp.getUrlServer());

        rtmp.setUrlServer("rtmp://127.0.0.1/live");
        rtmp.setStreamKey("key1");
        rtmp.setUsername("user");
        rtmp.setPassword("secret");
        // The first update only has to report a positive count; the later update of the same row
        // expects exactly 1.
        assertTrue(repository.updateCommonBroadcast(rtmp) > 0);

        ListItem saved = repository.getCommonBroadcast("6");
        assertEquals("rtmp://127.0.0.1/live", saved.getUrlServer());
        assertEquals("key1", saved.getStreamKey());
        assertEquals("user", saved.getUsername());
        assertEquals("secret", saved.getPassword());

        saved.setStreamKey("key2");
        assertEquals(1, repository.updateCommonBroadcast(saved));
        assertEquals("key2", repository.getCommonBroadcast("6").getStreamKey());
        // Inserting a row whose id is already present returns -1 and adds nothing, as
        // SQLiteDatabase.insert does on a conflict.
        assertEquals(-1, repository.insertCommonBroadcast(saved));
    }

    @Test
    public void wowzaFormFieldsReachTheRow() {
        BroadcastRepository repository = new BroadcastRepository(AppApplication.getAppContext());
        // Row 5 is filled through the same four fields as row 6, so both destination forms store
        // into one row shape.
        ListItem wowza = repository.getCommonBroadcast("5");
        wowza.setUrlServer("rtmp://127.0.0.1:1935/app");
        wowza.setStreamKey("stream");
        wowza.setUsername("alice");
        wowza.setPassword("pw");
        repository.updateCommonBroadcast(wowza);

        ListItem saved = repository.getCommonBroadcast("5");
        assertEquals("rtmp://127.0.0.1:1935/app", saved.getUrlServer());
        assertEquals("stream", saved.getStreamKey());
        assertEquals("alice", saved.getUsername());
        assertEquals("pw", saved.getPassword());
    }
}
