/*
 * SQLite helper over a single purchased table, with one row per SKU holding its type, the
 * purchase's Gson JSON and the SkuDetails JSON. Each method opens the database on demand, and
 * BillingClientLifecycle creates a helper for each use and closes it afterwards.
 */
package com.common.android.iap_googleplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 已拥有(未消耗)的购买项, 每个SKU一行
 */
public class PurchaseDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "purchased";

    public PurchaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (sku TEXT PRIMARY KEY, type TEXT, json TEXT, details TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all stored purchases instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public Cursor queryAllPurchasedItems() {
        // Returns an open cursor over every row and column, which the caller must close.
        return getReadableDatabase().query(TABLE, null, null, null, null, null, null);
    }

    public String queryPurchaseJson(String sku) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"json"}, "sku=?", new String[]{sku}, null, null, null);
        try {
            // Returns null when no row has this SKU.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void savePurchase(String sku, String type, String json, String details) {
        ContentValues values = new ContentValues();
        values.put("sku", sku);
        values.put("type", type);
        values.put("json", json);
        values.put("details", details);
        // CONFLICT_REPLACE overwrites the row of a SKU saved earlier, for example when a later
        // query stores it again.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePurchases(String type) {
        // Removes every row of one type, for example all subs rows before a fresh subs query is
        // stored.
        getWritableDatabase().delete(TABLE, "type=?", new String[]{type});
    }
}
