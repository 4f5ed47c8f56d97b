/*
 * Builds the shared Room database for global search on first use and wraps its DAO in a repository
 * and view model. initialize must run before repository is read; once repository is set, later
 * calls do nothing.
 */
package com.belvirix.flexcilnote.data.globalSearch

import android.content.Context

import androidx.room.Room

import kotlinx.coroutines.CoroutineScope

import globalsearch.GlobalSearchRepository
import globalsearch.GlobalSearchViewModel


object GlobalSearchManager {
	var repository: GlobalSearchViewModel? = null
	fun initialize(context: Context, scope: CoroutineScope) {
		if (repository == null) {
			// Checked again inside the lock so only one instance is built.
			if (GlobalSearchRoomDatabase.INSTANCE == null) {
				synchronized(GlobalSearchRoomDatabase.Companion) {
					val builder = Room.databaseBuilder(
						context.applicationContext, GlobalSearchRoomDatabase::class.java, "global_search_dao"
					)
					// Room otherwise rejects queries on the main thread; this lets callers query
					// synchronously.
					builder.allowMainThreadQueries()
					builder.fallbackToDestructiveMigration()
					builder.addCallback(GlobalSearchRoomDatabase.OpenCallback(scope))
					if (GlobalSearchRoomDatabase.INSTANCE == null) GlobalSearchRoomDatabase.INSTANCE = builder.build()
				}
			}
			GlobalSearchRoomDatabase.INSTANCE?.let {
				repository = GlobalSearchViewModel(GlobalSearchRepository(it.documentDao()))
			}
		}
	}
}
