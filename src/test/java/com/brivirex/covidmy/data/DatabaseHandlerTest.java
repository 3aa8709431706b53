/*
 * Runs DatabaseHandler on Robolectric's application context. Notifications are inserted, read
 * newest first, looked up by row id and by notification_id, then updated and deleted. Settings go
 * through add, read, update and delete. The assertions pin the return conventions: a missing
 * notification comes back as an empty object rather than null, a missing setting comes back as
 * null, and update and delete report whether a row was touched.
 */
package com.brivirex.covidmy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivirex.covidmy.model.Notification;
import com.brivirex.covidmy.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own handler; the
     * expected row ids 1 and 2 assume the tables start empty.
     */
    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    @Test
    public void notificationsReadNewestFirstAndChangeByTheirIds() {
        // Day-first text would sort these two the wrong way round.
        Date older = new GregorianCalendar(2020, 11, 31, 23, 59, 58).getTime();
        // Calendar months are zero-based, so older is 31 December 2020 and newer is 1 January
        // 2021. Both have zero milliseconds, so exact equality after a round trip only needs whole
        // seconds to be stored.
        Date newer = new GregorianCalendar(2021, 0, 1, 8, 0, 1).getTime();
        // The row id passed here is 0, yet the rows come back as 1 and 2 in insertion order, so
        // the database assigns the id.
        db.addNotification(new Notification(0, 5, "moh", "Old", "old alert", "icon", "uri", "post", 0, "unread", older));
        db.addNotification(new Notification(0, 7, "kkm", "New", "new alert", "icon2", "uri2", "post2", 1, "read", newer));

        List<Notification> all = db.getAllNotification();
        assertEquals(2, all.size());
        // The second insert sorts first because its create_datetime is later.
        Notification n = all.get(0);
        assertEquals(2, n.getId());
        assertEquals(7, n.getNotification_id());
        assertEquals("kkm", n.getFrom());
        assertEquals("New", n.getTitle());
        assertEquals("new alert", n.getAlert());
        assertEquals("icon2", n.getIcon_url());
        assertEquals("uri2", n.getUri());
        assertEquals("post2", n.getPost_image_url());
        assertEquals(1, n.isImportant());
        assertEquals("read", n.getStatus());
        assertEquals(newer, n.getCreate_datetime());
        assertEquals(5, all.get(1).getNotification_id());

        assertEquals("New", db.getNotificationById(2).getTitle());
        assertEquals("Old", db.getNotificationByNotification_id(5).getTitle());
        // A row id with no row gives a Notification whose fields are defaults (id 0), not null.
        assertEquals(0, db.getNotificationById(9).getId());
        assertNull(db.getNotificationByNotification_id(9).getTitle());
        // isNotificationNotExist looks up by notification_id: 7 exists, while 2 is only a row id,
        // so it reports not existing.
        assertFalse(db.isNotificationNotExist(7));
        assertTrue(db.isNotificationNotExist(2));

        // updateNotification finds the row by notification_id, whatever row id it carries.
        db.updateNotification(new Notification(1, 7, "kkm", "Changed", "a", "i", "u", "p", 0, "unread", newer));
        assertEquals("Changed", db.getNotificationById(2).getTitle());
        assertEquals("Old", db.getNotificationById(1).getTitle());

        // The status, importance and delete calls find the row by row id and write one column.
        Notification old = db.getNotificationById(1);
        // Row 2 holds notification_id 7, yet only row 1 changes below, which shows that the lookup
        // ignores this field.
        old.setNotification_id(7);
        old.setStatus("read");
        old.setImportant(1);
        db.updateNotificationStatus(old);
        assertEquals("read", db.getNotificationById(1).getStatus());
        // The importance set on the object is not written by the status call, so the stored value
        // stays 0.
        assertEquals(0, db.getNotificationById(1).isImportant());
        assertEquals("unread", db.getNotificationById(2).getStatus());
        // The return value is the number of rows changed: 1 here, and 0 once the row is gone.
        assertEquals(1, db.updateNotificationImportant(old));
        assertEquals(1, db.getNotificationById(1).isImportant());
        db.deleteNotification(old);
        // notification_id 5 disappears even though the object carries 7, so delete also matches on
        // row id.
        assertTrue(db.isNotificationNotExist(5));
        assertEquals(0, db.updateNotificationImportant(old));
        assertEquals(1, db.getAllNotification().size());
    }

    @Test
    public void settingsAreAddedReadUpdatedAndDeleted() {
        // A missing option gives null from getSettings, and false from hasSettings.
        assertNull(db.getSettings("WelcomeActivity"));
        assertFalse(db.hasSettings("WelcomeActivity"));
        Date date = new GregorianCalendar(2020, 3, 1, 10, 0, 0).getTime();
        Settings s = new Settings();
        s.setOption("WelcomeActivity");
        s.setValue("1");
        s.setCreateDateTime(date);
        assertTrue(db.addSettings(s));

        // Re-reading fills in the id that the database assigned, which the update and delete calls
        // below rely on.
        s = db.getSettings("WelcomeActivity");
        assertEquals("WelcomeActivity", s.getOption());
        assertEquals("1", s.getValue());
        assertEquals(date, s.getCreateDateTime());
        assertTrue(db.hasSettings("WelcomeActivity"));
        assertNull(db.getSettings("Other"));

        s.setValue("2");
        assertTrue(db.updateSettings(s));
        assertEquals("2", db.getSettings("WelcomeActivity").getValue());
        assertTrue(db.deleteSettings(s.getId()));
        assertNull(db.getSettings("WelcomeActivity"));
        assertFalse(db.hasSettings("WelcomeActivity"));
        // Update and delete return false when no row matches the id.
        assertFalse(db.updateSettings(s));
        assertFalse(db.deleteSettings(s.getId()));
    }
}
