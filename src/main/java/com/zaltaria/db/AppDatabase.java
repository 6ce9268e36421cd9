package com.zaltaria.db;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.RoomDatabase;

/**
 * The app's Room database ("app_database", built by BaseApp). Room needs one entity: a plain
 * key/value entry.
 */
@Database(entities = {AppDatabase.Entry.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    @Entity(tableName = "entries")
    public static class Entry {
        @PrimaryKey
        @NonNull
        public String key = "";
        public String value;
    }
}
