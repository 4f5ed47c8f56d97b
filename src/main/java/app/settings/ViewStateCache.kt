package app.settings

// 문서 키로 찾는 뷰 상태 목록 두 개.
object ViewStateCache {
    @JvmField
    val primaryStates: ArrayList<DocumentViewState> = ArrayList()
    val secondaryStates: ArrayList<DocumentViewState> = ArrayList()

    /** [isSecond]에 따라 고른 목록에서 [documentKey]와 일치하는 첫 항목을 찾는다. */
    fun findState(documentKey: String, isSecond: Boolean): DocumentViewState? {
        // The two lists are searched independently, so the same key can have one state in each.
        val states = if (isSecond) secondaryStates else primaryStates
        // Returns null when no state matches; if keys repeat, the earliest entry wins.
        return states.firstOrNull { it.documentKey == documentKey }
    }
}
