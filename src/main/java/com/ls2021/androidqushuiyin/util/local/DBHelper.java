/*
 * Keeps per-user usage counters in a local SQLite table named local_infos, which the nested open
 * helper creates the first time the database is opened. Each public method opens a writable
 * database through the shared helper, runs one insert, update, query or delete, and closes it
 * again, so no connection stays open between calls. insert seeds a row with urlvideoid set to "1"
 * and the other counters set to "0". updateRemark1 overwrites urlvideoid and getCount reads it
 * back. insert does not check for an existing userid, so one user can end up with several rows.
 */
package com.ls2021.androidqushuiyin.util.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on a database that
     * already exists.
     */
    private static final int version = 1;    //数据库版本
    private static final String name = "jft_local.db";    //数据库名称

    private Context mContext;

    private DBOpenHelper helper;
    private SQLiteDatabase db;


    public DBHelper(Context mContext) {
        this.mContext = mContext;
        // helper is an instance field, so it is always null here and each DBHelper gets its own
        // open helper.
        if (helper == null) {
            helper = new DBOpenHelper(mContext);
        }
    }

    // 新增一条用户记录，各计数字段取初始值
    public void insert(String userid) {
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userid", userid);// 对应用户id
        values.put("urlvideoid", "1");// 对应使用次数，初始化是1次
        values.put("md5times", "0");
        values.put("imgwater", "0");
        values.put("textwater", "0");
        values.put("jianji", "0");
        values.put("caijian", "0");
        values.put("hebing", "0");
        values.put("remark1", "");
        values.put("remark2", "");
        values.put("remark3", "");
        db.insert("local_infos", null, values);
        db.close();
    }

    public void updateRemark1(String userid, String times) {
        db = helper.getWritableDatabase();
        // Every row with this userid gets the new value; if no row matches, nothing is written.
        db.execSQL("update local_infos set urlvideoid=? where userid=? ",
                new Object[]{times, userid});// 更新次数
        db.close();
    }

    public boolean isExists(String userid) {
        int i = 0;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from local_infos where userid=? ",
                new String[]{userid});
        // The rows are counted by stepping through the cursor, so any match at all returns true.
        while (cursor.moveToNext()) {
            i++;
        }
        cursor.close();
        db.close();
        if (i > 0)
            return true;
        else
            return false;
    }

    public String getCount(String userid) {
        String currentCount = "0";
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from local_infos where userid=? ",
                new String[]{userid});
        // When several rows match, the last one read wins; with no match the method returns "0".
        while (cursor.moveToNext()) {
            currentCount = cursor.getString(cursor
                    .getColumnIndex("urlvideoid"));
        }
        cursor.close();
        db.close();
        return currentCount;
    }

    public void delete(String id) {
        db = helper.getWritableDatabase();
        // This matches on the primary key id, not on userid.
        db.delete("local_infos", "id=?", new String[]{id});
        db.close();
    }

    public static class DBOpenHelper extends SQLiteOpenHelper {

        public DBOpenHelper(Context context) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All counters are text columns, so callers store and get counts as strings, for
            // example "1".
            db.execSQL("create table local_infos(id Integer primary key,"
                    + "userid varchar(64),urlvideoid varchar(36)," +
                    "md5times varchar(36)," +
                    "imgwater varchar(36)," +
                    "textwater varchar(36)," +
                    "jianji varchar(36)," +
                    "caijian varchar(36)," +
                    "hebing varchar(36)," +
                    "remark1 varchar(256)," +
                    "remark2 varchar(256)," +
                    "remark3 varchar(256))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
