/*
 * Checks the xUtils database that DBHelper.getInstance returns: which tables it holds, that devID
 * stays unique, and the defaults and updates of the DevItem check flags. It also checks the
 * upgrade of a version-7 file that lacks those flags. Each test starts after
 * TestSupport.resetDatabase. The upgrade test must write its old file before its first getInstance
 * call, so that DBHelper finds the old schema.
 */
package com.vs98.tsapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.vs98.tsapp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetDatabase();
    }

    /**
     * Collects column 0 of every row and closes the cursor, so each call needs a fresh query
     * result that the caller must not reuse.
     */
    private static List<String> names(Cursor c) {
        List<String> list = new ArrayList<String>();
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        return list;
    }

    /**
     * Builds an unsaved DevItem with fixed credentials; only the name and devID change between
     * calls.
     */
    private static DevItem item(String name, String devID) {
        DevItem item = new DevItem();
        item.setDevName(name);
        item.setDevID(devID);
        item.setUser("admin");
        item.setPass("pw");
        return item;
    }

    @Test
    public void createsTablesAndKeepsDevicesUnique() throws DbException {
        DbUtils db = DBHelper.getInstance(context);
        List<String> tables = names(db.execQuery("SELECT name FROM sqlite_master WHERE type = 'table'"));
        assertTrue(tables.containsAll(java.util.Arrays.asList("com_vs98_tsapp_db_DevItem", "com_vs98_tsapp_db_VideoModel",
                "com_vs98_tsapp_bean_WlanAccountBean", "com_vs98_tsapp_bean_custom_content")));

        DevItem first = item("door", "ABCDEFGHIJKLMNOPQRST");
        db.save(first);
        // save writes the generated key back into the object, so a non-zero id shows that the
        // insert happened.
        assertNotEquals(0, first.getId());
        try {
            // This row has the same devID under a different name, so the unique constraint makes
            // save throw; reaching fail means it did not throw.
            db.save(item("garden", "ABCDEFGHIJKLMNOPQRST"));
            fail("a second row with the same devID was saved");
        } catch (DbException expected) {
        }

        DevItem found = db.findFirst(Selector.from(DevItem.class).where("devID", "=", "ABCDEFGHIJKLMNOPQRST"));
        assertEquals("door", found.getDevName());
        // A freshly saved row reads back as allowed and unchecked.
        assertTrue(found.isAllow());
        assertFalse(found.isChecked());

        found.setChecked(true);
        // setIsAllow takes an int; after the round trip, -1 reads back as isAllow() false.
        found.setIsAllow(-1);
        db.saveOrUpdate(found);
        DevItem updated = db.findFirst(Selector.from(DevItem.class).where("devID", "=", "ABCDEFGHIJKLMNOPQRST"));
        assertTrue(updated.isChecked());
        assertFalse(updated.isAllow());
        // saveOrUpdate found the existing id and updated that row in place, so there is still only
        // one row.
        assertEquals(1, db.findAll(DevItem.class).size());

        db.deleteById(DevItem.class, updated.getId());
        assertTrue(db.findAll(DevItem.class).isEmpty());
    }

    @Test
    public void upgradeAddsTheCheckColumns() throws DbException {
        // Writes xUtils.db by hand with the old DevItem schema, which has no isAllow or checked
        // column, and stamps it as version 7.
        SQLiteDatabase old = context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE com_vs98_tsapp_db_DevItem (id INTEGER PRIMARY KEY AUTOINCREMENT, devName TEXT UNIQUE,"
                + " devID TEXT UNIQUE, user TEXT, pass TEXT, time INTEGER)");
        old.execSQL("INSERT INTO com_vs98_tsapp_db_DevItem (devName, devID, user, pass, time)"
                + " VALUES ('door', 'ABCDEFGHIJKLMNOPQRST', 'admin', 'pw', 0)");
        old.setVersion(7);
        old.close();

        // Opening the file through DBHelper must add both columns; the old row then reads isAllow
        // 1 and checked 0, the same values a new row gets.
        Cursor c = DBHelper.getInstance(context).execQuery("SELECT isAllow, checked FROM com_vs98_tsapp_db_DevItem");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }
}
