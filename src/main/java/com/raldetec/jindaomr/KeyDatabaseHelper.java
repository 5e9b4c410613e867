package com.raldetec.jindaomr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the answer keys, one table key<card> per card.
 * MainActivity creates the tables when a card is chosen, so this helper creates none.
 */
public class KeyDatabaseHelper extends SQLiteOpenHelper {

    public KeyDatabaseHelper(Context context) {
        super(context, "key.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
