/*
 * Room database implementation behind global search, with three tables: documents keyed by
 * documentKey, pages keyed by combinationKey that point to a document, and content rows with an
 * auto-increment id that point to both. createOpenHelper wires a RoomOpenHelper whose delegate
 * creates, drops, validates and opens the schema at version 3. clearAllTables empties all three
 * tables in one transaction. The invalidation tracker watches the same three tables so query
 * observers learn of writes, and the single DAO is created lazily and shared across callers.
 */
package com.belvirix.flexcilnote.data.globalSearch;

import android.database.Cursor;
import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import globalsearch.GlobalSearchDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GlobalSearchRoomDatabase_Impl extends GlobalSearchRoomDatabase {
    /**
     * volatile so the lock-free first read in documentDao sees a fully built instance published by
     * another thread; it stays null until first requested.
     */
    public volatile GlobalSearchDaoImpl _globalSearchDocumentDaoData;

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        // The first map is for shadow tables and the second for views; this schema has neither, so
        // both are empty, and the names after them are the tracked tables.
        HashMap<String, String> hashMap = new HashMap<>(0);
        HashMap<String, Set<String>> hashMap2 = new HashMap<>(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "global_document", "global_page", "global_content");
    }

    @Override
    protected final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfig) {
        // The 3 is the schema version. The two hash strings after the delegate are compared with
        // the one stored in room_master_table to detect a schema that does not match.
        RoomOpenHelper callback = new RoomOpenHelper(databaseConfig, new RoomOpenHelper.Delegate(3) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `global_document` (`fileName` TEXT NOT NULL, `documentKey` TEXT NOT NULL, `documentType` INTEGER NOT NULL, `lastPageIndex` INTEGER NOT NULL, `date` REAL NOT NULL, `completeSync` INTEGER NOT NULL, PRIMARY KEY(`documentKey`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_global_document_documentKey` ON `global_document` (`documentKey`)");
                // Pages reference documents with ON UPDATE and ON DELETE CASCADE, so changing or
                // deleting a document key updates or removes that document's pages.
                db.execSQL("CREATE TABLE IF NOT EXISTS `global_page` (`combinationKey` TEXT NOT NULL, `pageKey` TEXT NOT NULL, `documentKey` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `blackListCheck` TEXT NOT NULL, PRIMARY KEY(`combinationKey`), FOREIGN KEY(`documentKey`) REFERENCES `global_document`(`documentKey`) ON UPDATE CASCADE ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_global_page_documentKey` ON `global_page` (`documentKey`)");
                // Content cascades from both documents and pages; e.g. deleting one document with
                // 2 pages removes those 2 page rows and every content row keyed to the document or
                // to either page, as long as foreign keys are on.
                db.execSQL("CREATE TABLE IF NOT EXISTS `global_content` (`contentType` TEXT NOT NULL, `content` TEXT NOT NULL, `documentKey` TEXT NOT NULL, `pageKey` TEXT NOT NULL, `combinationKey` TEXT NOT NULL, `documentType` INTEGER NOT NULL, `pageIndex` INTEGER NOT NULL, `contentIndex` INTEGER NOT NULL, `uId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`documentKey`) REFERENCES `global_document`(`documentKey`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`combinationKey`) REFERENCES `global_page`(`combinationKey`) ON UPDATE CASCADE ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_global_content_combinationKey` ON `global_content` (`combinationKey`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_global_content_documentKey` ON `global_content` (`documentKey`)");
                // room_master_table keeps the identity hash written below, so Room can compare it
                // with the expected one on later opens.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b615e04cca3a71762731fea09b353965')");
            }

            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `global_document`");
                db.execSQL("DROP TABLE IF EXISTS `global_page`");
                db.execSQL("DROP TABLE IF EXISTS `global_content`");
                List<? extends RoomDatabase.Callback> list = GlobalSearchRoomDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        list.get(i).getClass();
                    }
                }
            }

            @Override
            public final void onCreate(SupportSQLiteDatabase db) {
                // Each registered RoomDatabase.Callback gets onCreate after the tables exist.
                List<? extends RoomDatabase.Callback> list = GlobalSearchRoomDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        list.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                // Keeps the open handle for the base class before the tracker is set up on it.
                GlobalSearchRoomDatabase_Impl.this.mDatabase = db;
                // SQLite leaves foreign key enforcement off on each new connection by default, so
                // the cascades declared above work only because this runs on every open.
                db.execSQL("PRAGMA foreign_keys = ON");
                // Prepares the invalidation tracker on this connection, so change tracking works
                // from the first query.
                GlobalSearchRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = GlobalSearchRoomDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        list.get(i).getClass();
                    }
                }
            }

            @Override
            public final void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public final void onPreMigrate(SupportSQLiteDatabase db) {
                // Trigger names are collected first and dropped afterwards, so the cursor is
                // closed before any DROP runs.
                ArrayList arrayList = new ArrayList();
                Cursor query = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (query.moveToNext()) {
                        arrayList.add(query.getString(0));
                    }
                } finally {
                    query.close();
                }
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    // Only triggers with this FTS content-sync prefix are dropped; every other
                    // trigger survives the migration.
                    if (str.startsWith("room_fts_content_sync_")) {
                        db.execSQL("DROP TRIGGER IF EXISTS " + str);
                    }
                }
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Builds the expected shape of each table and compares it with what TableInfo.read
                // finds on disk. The first mismatch returns a failed result naming that table with
                // its expected and found forms, and the tables after it are not checked.
                HashMap hashMap = new HashMap(6);
                hashMap.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
                // The fourth argument is the primary key position: 1 marks documentKey as the
                // first and only key column, and 0 means a column is not part of the key.
                hashMap.put("documentKey", new TableInfo.Column("documentKey", "TEXT", true, 1, null, 1));
                hashMap.put("documentType", new TableInfo.Column("documentType", "INTEGER", true, 0, null, 1));
                hashMap.put("lastPageIndex", new TableInfo.Column("lastPageIndex", "INTEGER", true, 0, null, 1));
                hashMap.put("date", new TableInfo.Column("date", "REAL", true, 0, null, 1));
                hashMap.put("completeSync", new TableInfo.Column("completeSync", "INTEGER", true, 0, null, 1));
                // The document table declares no foreign keys, so this empty set must match what
                // is read back.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(1);
                hashSet2.add(new TableInfo.Index("index_global_document_documentKey", false, Arrays.asList("documentKey"), Arrays.asList("ASC")));
                TableInfo tableInfo = new TableInfo("global_document", hashMap, hashSet, hashSet2);
                TableInfo read = TableInfo.read(db, "global_document");
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "global_document(com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(5);
                hashMap2.put("combinationKey", new TableInfo.Column("combinationKey", "TEXT", true, 1, null, 1));
                hashMap2.put("pageKey", new TableInfo.Column("pageKey", "TEXT", true, 0, null, 1));
                hashMap2.put("documentKey", new TableInfo.Column("documentKey", "TEXT", true, 0, null, 1));
                hashMap2.put("pageIndex", new TableInfo.Column("pageIndex", "INTEGER", true, 0, null, 1));
                hashMap2.put("blackListCheck", new TableInfo.Column("blackListCheck", "TEXT", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(1);
                // Arguments in order: referenced table, on-delete action, on-update action, local
                // columns, referenced columns.
                hashSet3.add(new TableInfo.ForeignKey("global_document", "CASCADE", "CASCADE", Arrays.asList("documentKey"), Arrays.asList("documentKey")));
                HashSet hashSet4 = new HashSet(1);
                hashSet4.add(new TableInfo.Index("index_global_page_documentKey", false, Arrays.asList("documentKey"), Arrays.asList("ASC")));
                TableInfo tableInfo2 = new TableInfo("global_page", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(db, "global_page");
                if (!tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(false, "global_page(com.belvirix.flexcilnote.data.GlobalSearchPageDaoData).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                HashMap hashMap3 = new HashMap(9);
                hashMap3.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0, null, 1));
                hashMap3.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
                hashMap3.put("documentKey", new TableInfo.Column("documentKey", "TEXT", true, 0, null, 1));
                hashMap3.put("pageKey", new TableInfo.Column("pageKey", "TEXT", true, 0, null, 1));
                hashMap3.put("combinationKey", new TableInfo.Column("combinationKey", "TEXT", true, 0, null, 1));
                hashMap3.put("documentType", new TableInfo.Column("documentType", "INTEGER", true, 0, null, 1));
                hashMap3.put("pageIndex", new TableInfo.Column("pageIndex", "INTEGER", true, 0, null, 1));
                hashMap3.put("contentIndex", new TableInfo.Column("contentIndex", "INTEGER", true, 0, null, 1));
                // uId is the only primary key column of the content table, matching the
                // AUTOINCREMENT column in the CREATE statement.
                hashMap3.put("uId", new TableInfo.Column("uId", "INTEGER", true, 1, null, 1));
                HashSet hashSet5 = new HashSet(2);
                hashSet5.add(new TableInfo.ForeignKey("global_document", "CASCADE", "CASCADE", Arrays.asList("documentKey"), Arrays.asList("documentKey")));
                hashSet5.add(new TableInfo.ForeignKey("global_page", "CASCADE", "CASCADE", Arrays.asList("combinationKey"), Arrays.asList("combinationKey")));
                HashSet hashSet6 = new HashSet(2);
                hashSet6.add(new TableInfo.Index("index_global_content_combinationKey", false, Arrays.asList("combinationKey"), Arrays.asList("ASC")));
                hashSet6.add(new TableInfo.Index("index_global_content_documentKey", false, Arrays.asList("documentKey"), Arrays.asList("ASC")));
                TableInfo tableInfo3 = new TableInfo("global_content", hashMap3, hashSet5, hashSet6);
                TableInfo read3 = TableInfo.read(db, "global_content");
                if (!tableInfo3.equals(read3)) {
                    return new RoomOpenHelper.ValidationResult(false, "global_content(com.belvirix.flexcilnote.data.GlobalSearchContentDaoData).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                // All three tables matched the expected shape.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "b615e04cca3a71762731fea09b353965", "8e1217c6d8cbd45690ed1275fbca67d9");
        // The configured factory (the framework one by default) builds the helper for this name.
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(databaseConfig.context)
                .name(databaseConfig.name)
                .callback(callback)
                .build();
        return databaseConfig.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread, unless the database allows main-thread queries.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // Without deferred foreign keys the checks are switched off for the deletes instead.
        boolean supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        try {
            if (!supportsDeferForeignKeys) {
                db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            super.beginTransaction();
            if (supportsDeferForeignKeys) {
                // Deferred checks run only at commit, so deleting parents before children cannot
                // fail partway; by commit every table is empty and no reference dangles.
                db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            db.execSQL("DELETE FROM `global_document`");
            db.execSQL("DELETE FROM `global_page`");
            db.execSQL("DELETE FROM `global_content`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally, so a failed delete rolls back and the transaction is
            // not left open.
            super.endTransaction();
            if (!supportsDeferForeignKeys) {
                db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // The checkpoint moves the write-ahead log into the main file, and VACUUM then shrinks
            // the file. VACUUM cannot run inside a transaction, so it is skipped when an outer one
            // is still open.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // This database defines no auto migrations.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    protected final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // The DAO is registered with no type converters.
        hashMap.put(GlobalSearchDocumentDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override // com.belvirix.flexcilnote.data.globalSearch.GlobalSearchRoomDatabase
    public final GlobalSearchDocumentDao documentDao() {
        GlobalSearchDaoImpl globalSearchDaoImpl;
        // Double-checked locking: a fast path with no lock, then creation under the lock only if
        // the field is still null, so concurrent callers all get one DAO.
        if (this._globalSearchDocumentDaoData != null) {
            return this._globalSearchDocumentDaoData;
        }
        synchronized (this) {
            if (this._globalSearchDocumentDaoData == null) {
                this._globalSearchDocumentDaoData = new GlobalSearchDaoImpl(this);
            }
            globalSearchDaoImpl = this._globalSearchDocumentDaoData;
        }
        return globalSearchDaoImpl;
    }
}
