/*
 * Builds private key strings by joining a shared prefix to field names.
 */
@file:JvmName("PdfAnnotationKt")

package com.belvirix.androidpdfium

// Statics
private val fieldPrefix: String = "DLLB"
private val keyAPType: String = "${fieldPrefix}_APType"
private val keyLeading: String = "${fieldPrefix}_LineLeading"
