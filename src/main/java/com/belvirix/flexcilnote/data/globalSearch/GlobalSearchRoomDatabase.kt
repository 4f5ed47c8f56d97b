/*
 * Declares the Room database for global search and holds its shared instance; OpenCallback starts
 * GlobalSearchDatabaseCreateCoroutine on the given scope whenever the database opens.
 */
package com.belvirix.flexcilnote.data.globalSearch

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


abstract class GlobalSearchRoomDatabase : RoomDatabase() {
	abstract fun documentDao(): GlobalSearchDocumentDao
	companion object {
		/**
		 * Volatile so other threads see the instance as soon as it is assigned.
		 */
		@Volatile
		var INSTANCE: GlobalSearchRoomDatabase? = null
	}

	class OpenCallback(scope: CoroutineScope) : RoomDatabase.Callback() {
		val scope: CoroutineScope = scope
		override fun onOpen(db: SupportSQLiteDatabase) {
			// Runs the database job on the given scope once an instance exists.
			INSTANCE?.let {
				scope.launch(block = GlobalSearchDatabaseCreateCoroutine(it))
			}
		}
	}
}
