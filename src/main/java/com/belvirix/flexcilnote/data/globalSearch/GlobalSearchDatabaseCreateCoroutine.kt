/*
 * Coroutine block that calls documentDao on the database and ignores the returned value.
 */
package com.belvirix.flexcilnote.data.globalSearch

import kotlinx.coroutines.CoroutineScope

class GlobalSearchDatabaseCreateCoroutine(
    val database: GlobalSearchRoomDatabase,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.database.documentDao()
    }
}
