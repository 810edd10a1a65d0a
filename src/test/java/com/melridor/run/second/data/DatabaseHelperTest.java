/*
 * Checks that DatabaseHelper.onUpgrade from version 55 to 56 deletes the stored activities and
 * blanks the lastUpdateTime preference, so that the next cloud update starts from nothing.
 */
package com.melridor.run.second.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Test
	public void upgradeEmptiesTheStoreAndForcesAFullFetch() {
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the value is in place before the helper is created.
		context.getSharedPreferences("Cloud_API", Context.MODE_PRIVATE).edit().putString("lastUpdateTime", "2026-01-01 00:00:00").commit();
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("INSERT INTO tb_Activity (obj_Activity, int_ActivityID) VALUES (?, ?)", new Object[] {"{}", 7});

		helper.onUpgrade(db, 55, 56);

		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM tb_Activity", null);
		cursor.moveToFirst();
		assertEquals(0, cursor.getInt(0));
		cursor.close();
		helper.close();
		// The key is kept with an empty string rather than removed, because a missing key would
		// read back as the null default.
		assertEquals("", context.getSharedPreferences("Cloud_API", Context.MODE_PRIVATE).getString("lastUpdateTime", null));
	}
}
