/*
 * Maps a page size to its display label, for example A7 to "Mobile" and STANDARD to "Tablet".
 */
@file:JvmName("NotePageConfigureItemKt")

package com.belvirix.flexcilnote.ui.publicdata

fun NotePageConfigureItem.Size.toSizeText() =
    when (this) {
        NotePageConfigureItem.Size.NONE -> ""
        NotePageConfigureItem.Size.STANDARD -> "Tablet"
        NotePageConfigureItem.Size.A4 -> "A4"
        NotePageConfigureItem.Size.A7 -> "Mobile"
    }
