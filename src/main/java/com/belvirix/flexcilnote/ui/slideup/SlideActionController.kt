package com.belvirix.flexcilnote.ui.slideup

/** Kotlin callers name the slide-up controller interface by this shorter name. */
typealias SlideActionController = SlideUpContentController
