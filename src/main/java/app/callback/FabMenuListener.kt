package app.callback

/**
 * Actions of the FAB menu. FabMenuLayout numbers them by button: first the dimmed background,
 * second digital content, third files, fourth quick note, fifth my course, sixth new folder,
 * seventh new note, eighth connections.
 */
interface FabMenuListener {
    fun onFirstOptionClick()
    fun onSecondOptionClick()
    fun onThirdOptionClick()
    fun onFourthOptionClick()
    fun onFifthOptionClick()
    fun onSixthOptionClick()
    fun onSeventhOptionClick()
    fun onEighthOptionClick()
}
