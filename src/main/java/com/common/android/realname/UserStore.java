/*
 * Keeps player records in one SQLite table keyed by uuid. Every public method takes the instance
 * lock, so the private findUser always runs under that lock. Play time is added with in-place SQL
 * arithmetic. Today's total is tied to last_play_date: updatePlayDate rolls that column to the
 * current date and zeroes the total before addTodayPlayTime writes or getTodayPlayTime reads. The
 * current date comes from RealNameUserManager.getTime, formatted as yyyy-MM-dd in the device time
 * zone.
 */
package com.common.android.realname;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

// 本地玩家记录 (SQLite), 计时器/UI/认证线程都会访问, 所以方法都同步
public class UserStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "realname_users.db";
    private static final String TABLE = "users";

    public UserStore(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uuid is the primary key, so insertUser with a uuid that already exists fails.
        // SQLiteDatabase.insert reports that by returning -1 rather than by throwing.
        db.execSQL("CREATE TABLE " + TABLE + " (uuid TEXT PRIMARY KEY, nick_name TEXT, real_name TEXT, person_id TEXT, "
                + "age INTEGER, create_time INTEGER, last_play_date TEXT, guest_play_time INTEGER, today_play_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored record and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized UserRecord findUserByUuid(String uuid) {
        return findUser("uuid", uuid);
    }

    public synchronized UserRecord findUserByName(String realName) {
        // Names are not unique in the schema. When several rows share a name, the row returned is
        // whichever one SQLite yields first, because findUser limits the query to one row.
        return findUser("real_name", realName);
    }

    public synchronized UserRecord findUserByPersonId(String personId) {
        return findUser("person_id", personId);
    }

    public synchronized void addGuestPlayTime(long ms, String uuid) {
        // The addition happens inside one UPDATE statement. An unknown uuid changes no rows and
        // raises no error.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET guest_play_time = guest_play_time + ? WHERE uuid = ?",
                new Object[]{ms, uuid});
    }

    public synchronized void addTodayPlayTime(long ms, String uuid) {
        // Rolling the date first keeps time from an earlier day out of today's sum. A row dated
        // yesterday that holds 3600000 ms is reset to 0, then becomes 60000 after adding 60000.
        updatePlayDate(today(), uuid);
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET today_play_time = today_play_time + ? WHERE uuid = ?",
                new Object[]{ms, uuid});
    }

    public synchronized Long getGuestPlayTime(String uuid) {
        UserRecord record = findUser("uuid", uuid);
        // An unknown uuid reads as 0 rather than null.
        return record == null ? 0L : record.guestPlayTime;
    }

    public synchronized Long getTodayPlayTime(String uuid) {
        updatePlayDate(today(), uuid);
        UserRecord record = findUser("uuid", uuid);
        return record == null ? 0L : record.todayPlayTime;
    }

    // 已实名玩家的名字, 逗号分隔
    public synchronized String getPlayerNames() {
        StringBuilder names = new StringBuilder();
        // Rows whose real_name is null or empty are skipped. The rest are ordered by create_time,
        // ascending, and no matches give an empty string.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"real_name"}, "real_name IS NOT NULL AND real_name != ''",
                null, null, null, "create_time");
        try {
            while (cursor.moveToNext()) {
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names.toString();
    }

    public synchronized void insertUser(UserRecord r) {
        getWritableDatabase().insert(TABLE, null, toValues(r));
    }

    public synchronized void updateUser(UserRecord r) {
        // Every column, including both play-time counters, is written from the record's current
        // values.
        getWritableDatabase().update(TABLE, toValues(r), "uuid = ?", new String[]{r.uuid});
    }

    public synchronized void deleteUser(String uuid) {
        getWritableDatabase().delete(TABLE, "uuid = ?", new String[]{uuid});
    }

    // 日期变化时重置当天游戏时间
    public synchronized void updatePlayDate(String date, String uuid) {
        UserRecord record = findUser("uuid", uuid);
        // A missing row leaves nothing to reset. A null stored date never equals the given date,
        // so that row is reset too.
        if (record == null || date.equals(record.lastPlayDate)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("last_play_date", date);
        values.put("today_play_time", 0L);
        getWritableDatabase().update(TABLE, values, "uuid = ?", new String[]{uuid});
    }

    // 已实名玩家的会话不调用 updatePlayDate, 读写当天时间时按当前日期重置
    private static String today() {
        // Creating a new formatter on each call avoids sharing SimpleDateFormat, which is not
        // thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(RealNameUserManager.getTime()));
    }

    private UserRecord findUser(String column, String value) {
        // A null key returns null without running a query.
        if (value == null) {
            return null;
        }
        Cursor cursor = getReadableDatabase().query(TABLE, null, column + " = ?", new String[]{value}, null, null, null, "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            UserRecord r = new UserRecord();
            r.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
            r.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
            r.realName = cursor.getString(cursor.getColumnIndexOrThrow("real_name"));
            r.personId = cursor.getString(cursor.getColumnIndexOrThrow("person_id"));
            r.age = cursor.getLong(cursor.getColumnIndexOrThrow("age"));
            r.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
            r.lastPlayDate = cursor.getString(cursor.getColumnIndexOrThrow("last_play_date"));
            r.guestPlayTime = cursor.getLong(cursor.getColumnIndexOrThrow("guest_play_time"));
            r.todayPlayTime = cursor.getLong(cursor.getColumnIndexOrThrow("today_play_time"));
            return r;
        } finally {
            cursor.close();
        }
    }

    private ContentValues toValues(UserRecord r) {
        ContentValues values = new ContentValues();
        values.put("uuid", r.uuid);
        values.put("nick_name", r.nickName);
        values.put("real_name", r.realName);
        values.put("person_id", r.personId);
        values.put("age", r.age);
        values.put("create_time", r.createTime);
        values.put("last_play_date", r.lastPlayDate);
        values.put("guest_play_time", r.guestPlayTime);
        values.put("today_play_time", r.todayPlayTime);
        return values;
    }
}
