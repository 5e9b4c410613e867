package com.raldetec.jindaomr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the read cards, one table rec<card> per card.
 * MainActivity creates the tables when a card is chosen, so this helper creates none.
 */
public class AnswerDatabaseHelper extends SQLiteOpenHelper {

    public AnswerDatabaseHelper(Context context) {
        super(context, "answer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
