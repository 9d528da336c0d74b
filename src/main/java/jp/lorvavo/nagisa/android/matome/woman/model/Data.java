package jp.lorvavo.nagisa.android.matome.woman.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Data that can be saved to the database.
 */
public interface Data {

    /**
     * Writes this item to the database. The caller owns the transaction, so implementations do
     * not begin one, and they let SQLiteException propagate so the caller can roll back.
     * @param db writable database
     */
    void saveToDatabase(SQLiteDatabase db);
}
