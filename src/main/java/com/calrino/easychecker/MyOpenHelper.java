/*
 * Opens the app's SQLite database "qrSendDB" at schema version 1. When the database is first
 * created, it builds tbl_setting and seeds the 'bartype' row with 0 (EAN), which MainActivity
 * reads and BartypeActivity updates.
 */
package com.calrino.easychecker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyOpenHelper extends SQLiteOpenHelper {
    public MyOpenHelper(Context context)   {
        super(context, "qrSendDB", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db)  {

    db.execSQL("create table IF NOT EXISTS tbl_setting( _id integer primary key autoincrement,keyname text not null,intvalue integer,strvalue text);");
    db.execSQL("INSERT INTO tbl_setting(keyname, intvalue)VALUES('bartype',0);");

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
