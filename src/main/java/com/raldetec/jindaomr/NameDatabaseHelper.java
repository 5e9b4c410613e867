package com.raldetec.jindaomr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the rosters, one table name<card> per card.
 * MainActivity creates the tables when a card is chosen, so this helper creates none.
 */
public class NameDatabaseHelper extends SQLiteOpenHelper {

    public NameDatabaseHelper(Context context) {
        super(context, "name.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
