/*
 * Builds the Room database file "eqall.db" once per process and hands the same instance to every
 * caller.
 */
package com.drabenia.eqall.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public class DatabaseHolder {
    private static DatabaseHolder instance;
    private final AppDatabase database;

    private DatabaseHolder(Context context) {
        RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(context,
                AppDatabase.class, "eqall.db")
                .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6);
        database = builder.build();
    }

    /**
     * synchronized makes concurrent first calls build only one database; the context is used only
     * on the first call and ignored afterwards.
     */
    public static synchronized DatabaseHolder getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHolder(context);
        }
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
