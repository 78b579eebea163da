/*
 * Stores pet records in the SQLite table described by DataBase.PetData, mapping each
 * PetDataProtocol field to one column. Each method gets the writable database from the
 * DBOpenHelper singleton, runs one statement and returns the SQLite result: the new row id for
 * insert, a row count for delete and update, and a list of records for query. Rows are found by
 * _id, which query copies back into the record's id, so update and delete need an id that came
 * from query or insert. Nothing is cached; every call goes to the database.
 */
package com.quavitia.market.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.DBOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class PetDao implements IDao{

    /**
     * Used only to obtain the DBOpenHelper singleton at the start of each call.
     */
    private Context context;

    public PetDao(Context context) {
        this.context = context;
    }

    @Override
    public long insert(AuctionProtocol.PetDataProtocol petData) {
        DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // _ID is left out, so SQLite assigns the key and the record's id field is ignored here.
        values.put(DataBase.PetData.Columns.STATUS, petData.status);
        values.put(DataBase.PetData.Columns.PET_ICON, petData.petIcon);
        values.put(DataBase.PetData.Columns.PET_SEX, petData.petSex);
        values.put(DataBase.PetData.Columns.PET_AGE, petData.petAge);
        values.put(DataBase.PetData.Columns.HEALTH_STATE, petData.healthState);
        values.put(DataBase.PetData.Columns.VACCINE, petData.vaccine);
        values.put(DataBase.PetData.Columns.VACCINE_PIC, petData.vaccinePic);
        values.put(DataBase.PetData.Columns.CFA, petData.cfa);
        values.put(DataBase.PetData.Columns.CFA_PIC, petData.cfaPic);
        values.put(DataBase.PetData.Columns.START_PRICE, petData.startPrice);
        values.put(DataBase.PetData.Columns.STEP_PRICE, petData.stepPrice);
        values.put(DataBase.PetData.Columns.PIC, petData.pic);
        values.put(DataBase.PetData.Columns.VIDEO_URL, petData.videoUrl);
        values.put(DataBase.PetData.Columns.AUCTION_ID, petData.auctionId);
        values.put(DataBase.PetData.Columns.LOCAL_ICON, petData.localIcon);
        values.put(DataBase.PetData.Columns.LOCAL_PIC, petData.localPic);
        values.put(DataBase.PetData.Columns.LOCAL_VIDEO, petData.localVideo);
        values.put(DataBase.PetData.Columns.LOCAL_VACCINE, petData.localVaccine);
        values.put(DataBase.PetData.Columns.LOCAL_CFA, petData.localCfa);
        values.put(DataBase.PetData.Columns.WEB, petData.web);

        // Returns the new row id, or -1 if SQLite rejects the insert. _ID is passed as the
        // null-column hack, which matters only when values is empty; here it always holds 20
        // entries.
        long id =  db.insert(DataBase.PetData.TABLE_NAME, DataBase.PetData.Columns._ID, values);

        db.close();

        return id;
    }

    @Override
    public List<AuctionProtocol.PetDataProtocol> query(String selection, String[] selectionArgs) {
        // Stays empty, and is still returned, when no row matches.
        List<AuctionProtocol.PetDataProtocol> petDataList = new ArrayList<>();

        DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        // The order of this projection fixes the indexes read below, so a new column must be added
        // here and read at its matching index.
        String[] columns = {DataBase.PetData.Columns._ID,
                DataBase.PetData.Columns.STATUS,
                DataBase.PetData.Columns.PET_ICON,
                DataBase.PetData.Columns.PET_SEX,
                DataBase.PetData.Columns.PET_AGE,
                DataBase.PetData.Columns.HEALTH_STATE,
                DataBase.PetData.Columns.VACCINE,
                DataBase.PetData.Columns.VACCINE_PIC,
                DataBase.PetData.Columns.CFA,
                DataBase.PetData.Columns.CFA_PIC,
                DataBase.PetData.Columns.START_PRICE,
                DataBase.PetData.Columns.STEP_PRICE,
                DataBase.PetData.Columns.PIC,
                DataBase.PetData.Columns.VIDEO_URL,
                DataBase.PetData.Columns.AUCTION_ID,
                DataBase.PetData.Columns.LOCAL_ICON,
                DataBase.PetData.Columns.LOCAL_PIC,
                DataBase.PetData.Columns.LOCAL_VIDEO,
                DataBase.PetData.Columns.LOCAL_VACCINE,
                DataBase.PetData.Columns.LOCAL_CFA,
                DataBase.PetData.Columns.WEB};

        // Highest _id first.
        String orderBy = DataBase.PetData.Columns._ID + " DESC";

        Cursor c = db.query(DataBase.PetData.TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            AuctionProtocol.PetDataProtocol petData = new AuctionProtocol.PetDataProtocol();

            // Example: index 10 is START_PRICE; getString returns SQLite's text form even when the
            // value was stored as a number.
            petData.id = c.getLong(0);
            petData.status = c.getInt(1);
            petData.petIcon = c.getString(2);
            petData.petSex = c.getInt(3);
            petData.petAge = c.getString(4);
            petData.healthState = c.getInt(5);
            petData.vaccine = c.getInt(6);
            petData.vaccinePic = c.getString(7);
            petData.cfa = c.getInt(8);
            petData.cfaPic = c.getString(9);
            petData.startPrice = c.getString(10);
            petData.stepPrice = c.getString(11);
            petData.pic = c.getString(12);
            petData.videoUrl = c.getString(13);
            petData.auctionId = c.getString(14);
            petData.localIcon = c.getString(15);
            petData.localPic = c.getString(16);
            petData.localVideo = c.getString(17);
            petData.localVaccine = c.getString(18);
            petData.localCfa = c.getString(19);
            petData.web = c.getString(20);

            petDataList.add(petData);

            c.moveToNext();
        }
        db.close();
        c.close();

        return petDataList;
    }

    @Override
    public int delete(long id) {
        DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        String table = DataBase.PetData.TABLE_NAME;
        String whereClause = "_id=?";
        String[] whereArgs = {id + ""};
        // Returns the count of deleted rows, which is 0 when no row has this id.
        int ret = db.delete(table, whereClause, whereArgs);
        db.close();
        return ret;
    }

    @Override
    public int update(AuctionProtocol.PetDataProtocol petData) {
        DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        String table = DataBase.PetData.TABLE_NAME;
        ContentValues values = new ContentValues();
        // _ID is written with the same value the where clause matches, so the key does not change.
        values.put(DataBase.PetData.Columns._ID, petData.id);
        values.put(DataBase.PetData.Columns.STATUS, petData.status);
        values.put(DataBase.PetData.Columns.PET_ICON, petData.petIcon);
        values.put(DataBase.PetData.Columns.PET_SEX, petData.petSex);
        values.put(DataBase.PetData.Columns.PET_AGE, petData.petAge);
        values.put(DataBase.PetData.Columns.HEALTH_STATE, petData.healthState);
        values.put(DataBase.PetData.Columns.VACCINE, petData.vaccine);
        values.put(DataBase.PetData.Columns.VACCINE_PIC, petData.vaccinePic);
        values.put(DataBase.PetData.Columns.CFA, petData.cfa);
        values.put(DataBase.PetData.Columns.CFA_PIC, petData.cfaPic);
        values.put(DataBase.PetData.Columns.START_PRICE, petData.startPrice);
        values.put(DataBase.PetData.Columns.STEP_PRICE, petData.stepPrice);
        values.put(DataBase.PetData.Columns.PIC, petData.pic);
        values.put(DataBase.PetData.Columns.VIDEO_URL, petData.videoUrl);
        values.put(DataBase.PetData.Columns.AUCTION_ID, petData.auctionId);
        values.put(DataBase.PetData.Columns.LOCAL_ICON, petData.localIcon);
        values.put(DataBase.PetData.Columns.LOCAL_PIC, petData.localPic);
        values.put(DataBase.PetData.Columns.LOCAL_VIDEO, petData.localVideo);
        values.put(DataBase.PetData.Columns.LOCAL_VACCINE, petData.localVaccine);
        values.put(DataBase.PetData.Columns.LOCAL_CFA, petData.localCfa);
        values.put(DataBase.PetData.Columns.WEB, petData.web);

        String whereClause = "_id=?";
        String[] whereArgs = {(petData.id + "")};

        // Returns how many rows changed: 1 for an existing id, 0 when no row has it.
        return db.update(table, values, whereClause, whereArgs);
    }

    @Override
    public void updateDb() {
        DBOpenHelper dbOpenHelper = DBOpenHelper.getInstance(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // Calls the helper's onUpgrade directly, with old and new version both 1, so whatever it
        // does runs now, independent of the version stored in the database.
        dbOpenHelper.onUpgrade(db, 1,1);
    }
}
