/*
 * Opens the local SQLite database that holds pet listing drafts and defines its only table;
 * callers get the helper through getInstance and work with the table through the SQLiteDatabase it
 * returns. The schema exists only in onCreate, and onUpgrade reuses it. A column added there
 * therefore reaches an existing install only after the table is dropped and rebuilt.
 */
package com.quavitia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavitia.market.database.DataBase;

/**
 * 说明：草市发布的宠物草稿库（pet.db 的 pet_data 表），全应用共用一个实例。
 * onUpgrade 删表重建，PetDao.updateDb 直接调用它清空全部草稿。
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Cached helper; it is replaced whenever a caller's application context differs from the one
     * it was built with.
     */
    private static DBOpenHelper instance;
    private final Context context;

    private DBOpenHelper(Context context) {
        // The version is fixed at 1, so SQLiteOpenHelper never calls onUpgrade by itself; raising
        // the number would drop every saved draft on the next open.
        super(context, DataBase.PetData.DB_NAME, null, 1);
        this.context = context;
    }

    public static synchronized DBOpenHelper getInstance(Context context) {
        // The check compares against the application context, never the passed context, so the
        // static field does not keep an Activity alive.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBOpenHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Prices, ages and media columns are TEXT, while status, sex, health, vaccine and CFA are
        // INTEGER; _ID comes from AUTOINCREMENT and is not reused after deletes.
        db.execSQL("CREATE TABLE " + DataBase.PetData.TABLE_NAME + " ("
                + DataBase.PetData.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DataBase.PetData.Columns.AUCTION_ID + " TEXT, "
                + DataBase.PetData.Columns.STATUS + " INTEGER, "
                + DataBase.PetData.Columns.PET_ICON + " TEXT, "
                + DataBase.PetData.Columns.PET_SEX + " INTEGER, "
                + DataBase.PetData.Columns.PET_AGE + " TEXT, "
                + DataBase.PetData.Columns.HEALTH_STATE + " INTEGER, "
                + DataBase.PetData.Columns.VACCINE + " INTEGER, "
                + DataBase.PetData.Columns.VACCINE_PIC + " TEXT, "
                + DataBase.PetData.Columns.CFA + " INTEGER, "
                + DataBase.PetData.Columns.CFA_PIC + " TEXT, "
                + DataBase.PetData.Columns.START_PRICE + " TEXT, "
                + DataBase.PetData.Columns.STEP_PRICE + " TEXT, "
                + DataBase.PetData.Columns.PIC + " TEXT, "
                + DataBase.PetData.Columns.VIDEO_URL + " TEXT, "
                + DataBase.PetData.Columns.WEB + " TEXT, "
                + DataBase.PetData.Columns.LOCAL_ICON + " TEXT, "
                + DataBase.PetData.Columns.LOCAL_PIC + " TEXT, "
                + DataBase.PetData.Columns.LOCAL_VIDEO + " TEXT, "
                + DataBase.PetData.Columns.LOCAL_VACCINE + " TEXT, "
                + DataBase.PetData.Columns.LOCAL_CFA + " TEXT)");
    }

    /** 不看版本号：删表重建（也用作清空草稿）。 */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + DataBase.PetData.TABLE_NAME);
        onCreate(db);
    }
}
