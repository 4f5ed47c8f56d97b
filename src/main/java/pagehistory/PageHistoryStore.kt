package pagehistory

import pageview.UndoStack

/** Each open document's page history, by document key, kept while the app runs. */
object PageHistoryStore {
    @JvmField
    val historyMap = HashMap<String, UndoStack>()
}
