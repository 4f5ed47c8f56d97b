package com.belvirix.flexcilnote

/**
 * Coroutine run after the note edit UI is done; it has no further work.
 */
suspend fun showNoteEditCoroutine(activity: MainActivity) {
}
