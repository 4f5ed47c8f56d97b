package com.belvirix.flexcilnote.data.globalSearch;

import android.content.Context;
import android.database.Cursor;

import app.dispatch.f_2;
import app.dispatch.k_2;
import app.dispatch.q_2;
import app.dispatch.r_2;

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

/**
 * Room database for global search, with a document, page and content table linked by cascading
 * foreign keys.
 */
public final class GlobalSearchRoomDatabase_Impl extends GlobalSearchRoomDatabase {
    /**
     * Volatile so the unsynchronized first check in the accessor sees a fully built DAO.
     */
    public volatile GlobalSearchDaoImpl _globalSearchDocumentDaoData;

    @Override // d2.q_2
    public final k_2 d() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Tables the invalidation tracker watches; the two empty maps mean no shadow tables or
        // views.
        return new k_2(this, hashMap, hashMap2, "global_document", "global_page", "global_content");
    }

    @Override // d2.q_2
    public final i2.b_2 e(f_2 databaseConfig) {
        // Schema version 3; the two hashes passed below are compared with the one stored in the
        // master table to catch schema drift.
        r_2 callback = new r_2(databaseConfig, new r_2.a_2(3) {
            @Override // d2.r_2.a_2
            public final void a(j2.a_2 db) {
                // Creation order matters: page references document and content references both, so
                // parents come first.
                app.cache.P("CREATE TABLE IF NOT EXISTS `global_document` (`fileName` TEXT NOT NULL, `documentKey` TEXT NOT NULL, `documentType` INTEGER NOT NULL, `lastPageIndex` INTEGER NOT NULL, `date` REAL NOT NULL, `completeSync` INTEGER NOT NULL, PRIMARY KEY(`documentKey`))");
                app.cache.P("CREATE INDEX IF NOT EXISTS `index_global_document_documentKey` ON `global_document` (`documentKey`)");
                app.cache.P("CREATE TABLE IF NOT EXISTS `global_page` (`combinationKey` TEXT NOT NULL, `pageKey` TEXT NOT NULL, `documentKey` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `blackListCheck` TEXT NOT NULL, PRIMARY KEY(`combinationKey`), FOREIGN KEY(`documentKey`) REFERENCES `global_document`(`documentKey`) ON UPDATE CASCADE ON DELETE CASCADE )");
                app.cache.P("CREATE INDEX IF NOT EXISTS `index_global_page_documentKey` ON `global_page` (`documentKey`)");
                app.cache.P("CREATE TABLE IF NOT EXISTS `global_content` (`contentType` TEXT NOT NULL, `content` TEXT NOT NULL, `documentKey` TEXT NOT NULL, `pageKey` TEXT NOT NULL, `combinationKey` TEXT NOT NULL, `documentType` INTEGER NOT NULL, `pageIndex` INTEGER NOT NULL, `contentIndex` INTEGER NOT NULL, `uId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, FOREIGN KEY(`documentKey`) REFERENCES `global_document`(`documentKey`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`combinationKey`) REFERENCES `global_page`(`combinationKey`) ON UPDATE CASCADE ON DELETE CASCADE )");
                app.cache.P("CREATE INDEX IF NOT EXISTS `index_global_content_combinationKey` ON `global_content` (`combinationKey`)");
                app.cache.P("CREATE INDEX IF NOT EXISTS `index_global_content_documentKey` ON `global_content` (`documentKey`)");
                app.cache.P("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the identity hash that Room checks when opening the database.
                app.cache.P("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b615e04cca3a71762731fea09b353965')");
            }

            @Override // d2.r_2.a_2
            public final void b(j2.a_2 db) {
                // Destructive path that drops every table before a rebuild.
                app.cache.P("DROP TABLE IF EXISTS `global_document`");
                app.cache.P("DROP TABLE IF EXISTS `global_page`");
                app.cache.P("DROP TABLE IF EXISTS `global_content`");
                List<q_2.b_2> list = GlobalSearchRoomDatabase_Impl.this.f;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        GlobalSearchRoomDatabase_Impl.this.f.get(i).getClass();
                    }
                }
            }

            @Override // d2.r_2.a_2
            public final void c(j2.a_2 db) {
                List<q_2.b_2> list = GlobalSearchRoomDatabase_Impl.this.f;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        GlobalSearchRoomDatabase_Impl.this.f.get(i).a(db);
                    }
                }
            }

            // Runs on open: the handle is stored and foreign key enforcement is turned on before
            // anything else.
            @Override // d2.r_2.a_2
            public final void d(j2.a_2 db) {
                GlobalSearchRoomDatabase_Impl.this.a = db;
                app.cache.P("PRAGMA foreign_keys = ON");
                GlobalSearchRoomDatabase_Impl.this.j(db);
                List<q_2.b_2> list = GlobalSearchRoomDatabase_Impl.this.f;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        GlobalSearchRoomDatabase_Impl.this.f.get(i).getClass();
                    }
                }
            }

            @Override // d2.r_2.a_2
            public final void e() {
            }

            @Override // d2.r_2.a_2
            public final void f(j2.a_2 db) {
                ArrayList arrayList = new ArrayList();
                // Trigger names are collected first and dropped only after the cursor closes, so
                // the master table is never changed while it is being read.
                Cursor query = app.cache.Q0("SELECT name FROM sqlite_master WHERE type = 'trigger'");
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
                    // Only Room's own FTS sync triggers are dropped; other triggers stay.
                    if (str.startsWith("room_fts_content_sync_")) {
                        app.cache.P("DROP TRIGGER IF EXISTS " + str);
                    }
                }
            }

            @Override // d2.r_2.a_2
            public final r_2.b_2 g(j2.a_2 db) {
                HashMap hashMap = new HashMap(6);
                hashMap.put("fileName", new f2.d_2.a_2("fileName", "TEXT", true, 0, null, 1));
                // The fourth argument is the column's position in the primary key; 0 means it is
                // not part of the key.
                hashMap.put("documentKey", new f2.d_2.a_2("documentKey", "TEXT", true, 1, null, 1));
                hashMap.put("documentType", new f2.d_2.a_2("documentType", "INTEGER", true, 0, null, 1));
                hashMap.put("lastPageIndex", new f2.d_2.a_2("lastPageIndex", "INTEGER", true, 0, null, 1));
                hashMap.put("date", new f2.d_2.a_2("date", "REAL", true, 0, null, 1));
                hashMap.put("completeSync", new f2.d_2.a_2("completeSync", "INTEGER", true, 0, null, 1));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(1);
                hashSet2.add(new f2.d_2.d_3("index_global_document_documentKey", Arrays.asList("documentKey"), Arrays.asList("ASC"), false));
                f2.d_2 tableInfo = new f2.d_2("global_document", hashMap, hashSet, hashSet2);
                f2.d_2 read = f2.d_2.a(db, "global_document");
                if (!tableInfo.equals(read)) {
                    return new r_2.b_2(false, "global_document(com.belvirix.flexcilnote.data.GlobalSearchDocumentDaoData).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(5);
                hashMap2.put("combinationKey", new f2.d_2.a_2("combinationKey", "TEXT", true, 1, null, 1));
                hashMap2.put("pageKey", new f2.d_2.a_2("pageKey", "TEXT", true, 0, null, 1));
                hashMap2.put("documentKey", new f2.d_2.a_2("documentKey", "TEXT", true, 0, null, 1));
                hashMap2.put("pageIndex", new f2.d_2.a_2("pageIndex", "INTEGER", true, 0, null, 1));
                hashMap2.put("blackListCheck", new f2.d_2.a_2("blackListCheck", "TEXT", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(1);
                hashSet3.add(new f2.d_2.b_2("global_document", "CASCADE", "CASCADE", Arrays.asList("documentKey"), Arrays.asList("documentKey")));
                HashSet hashSet4 = new HashSet(1);
                hashSet4.add(new f2.d_2.d_3("index_global_page_documentKey", Arrays.asList("documentKey"), Arrays.asList("ASC"), false));
                f2.d_2 tableInfo2 = new f2.d_2("global_page", hashMap2, hashSet3, hashSet4);
                f2.d_2 read2 = f2.d_2.a(db, "global_page");
                if (!tableInfo2.equals(read2)) {
                    return new r_2.b_2(false, "global_page(com.belvirix.flexcilnote.data.GlobalSearchPageDaoData).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                HashMap hashMap3 = new HashMap(9);
                hashMap3.put("contentType", new f2.d_2.a_2("contentType", "TEXT", true, 0, null, 1));
                hashMap3.put("content", new f2.d_2.a_2("content", "TEXT", true, 0, null, 1));
                hashMap3.put("documentKey", new f2.d_2.a_2("documentKey", "TEXT", true, 0, null, 1));
                hashMap3.put("pageKey", new f2.d_2.a_2("pageKey", "TEXT", true, 0, null, 1));
                hashMap3.put("combinationKey", new f2.d_2.a_2("combinationKey", "TEXT", true, 0, null, 1));
                hashMap3.put("documentType", new f2.d_2.a_2("documentType", "INTEGER", true, 0, null, 1));
                hashMap3.put("pageIndex", new f2.d_2.a_2("pageIndex", "INTEGER", true, 0, null, 1));
                hashMap3.put("contentIndex", new f2.d_2.a_2("contentIndex", "INTEGER", true, 0, null, 1));
                // uId is the autoincrement primary key, so content rows may repeat every other
                // column.
                hashMap3.put("uId", new f2.d_2.a_2("uId", "INTEGER", true, 1, null, 1));
                HashSet hashSet5 = new HashSet(2);
                hashSet5.add(new f2.d_2.b_2("global_document", "CASCADE", "CASCADE", Arrays.asList("documentKey"), Arrays.asList("documentKey")));
                hashSet5.add(new f2.d_2.b_2("global_page", "CASCADE", "CASCADE", Arrays.asList("combinationKey"), Arrays.asList("combinationKey")));
                HashSet hashSet6 = new HashSet(2);
                hashSet6.add(new f2.d_2.d_3("index_global_content_combinationKey", Arrays.asList("combinationKey"), Arrays.asList("ASC"), false));
                hashSet6.add(new f2.d_2.d_3("index_global_content_documentKey", Arrays.asList("documentKey"), Arrays.asList("ASC"), false));
                f2.d_2 tableInfo3 = new f2.d_2("global_content", hashMap3, hashSet5, hashSet6);
                f2.d_2 read3 = f2.d_2.a(db, "global_content");
                if (!tableInfo3.equals(read3)) {
                    return new r_2.b_2(false, "global_content(com.belvirix.flexcilnote.data.GlobalSearchContentDaoData).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                return new r_2.b_2(true, null);
            }
        }, "b615e04cca3a71762731fea09b353965", "8e1217c6d8cbd45690ed1275fbca67d9");
        Context context = databaseConfig.b;
        // A context is required; otherwise opening fails with IllegalArgumentException.
        if (context != null) {
            ((j2.c_2) databaseConfig.a).getClass();
            return new j2.b_2(context, databaseConfig.c, callback, false);
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override // d2.q_2
    public final List f() {
        // No automatic migrations are declared.
        return Arrays.asList(new e2.b_2[0]);
    }

    @Override // d2.q_2
    public final Set<Class<? extends e2.a_2>> g() {
        return new HashSet();
    }

    @Override // d2.q_2
    public final Map<Class<?>, List<Class<?>>> h() {
        HashMap hashMap = new HashMap();
        // The DAO needs no type converters.
        hashMap.put(GlobalSearchDocumentDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override // com.belvirix.flexcilnote.data.globalSearch.GlobalSearchRoomDatabase
    public final GlobalSearchDocumentDao documentDao() {
        GlobalSearchDaoImpl globalSearchDaoImpl;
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
