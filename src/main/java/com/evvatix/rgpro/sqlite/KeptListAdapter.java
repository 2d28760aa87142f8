package com.evvatix.rgpro.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The kept posts, each with the photo or video to post, its caption and the time it is scheduled for. */
public class KeptListAdapter extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "kept.db";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_KEPT = "kept";
    public static final String KEY_ID = "_id";
    public static final String KEY_FILENAME = "fileName";
    public static final String KEY_CAPTION = "caption";
    public static final String KEY_AUTHOR = "author";
    public static final String KEY_SCHEDULED_TIME = "scheduledTime";
    public static final String KEY_VIDEO_URL = "videoURL";

    private static KeptListAdapter mInstance = null;

    private KeptListAdapter(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized KeptListAdapter getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new KeptListAdapter(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_KEPT + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_FILENAME + " TEXT, " + KEY_CAPTION + " TEXT, " + KEY_AUTHOR + " TEXT, "
                + KEY_SCHEDULED_TIME + " INTEGER, " + KEY_VIDEO_URL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The kept post scheduled earliest whose time has come, or an empty cursor. */
    public Cursor getNextDue(long now) {
        return getReadableDatabase().query(TABLE_KEPT, null, KEY_SCHEDULED_TIME + " > 0 AND " + KEY_SCHEDULED_TIME + " <= ?",
                new String[]{String.valueOf(now)}, null, null, KEY_SCHEDULED_TIME, "1");
    }

    public boolean remove(int id) {
        return getWritableDatabase().delete(TABLE_KEPT, KEY_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }
}
