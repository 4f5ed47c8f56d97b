package com.belvirix.androidpdfium.internal

/** A zero-based page index. */
typealias PageIndex = Int
