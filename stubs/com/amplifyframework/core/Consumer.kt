// Stand-in for com.amplifyframework:core (Consumer), which no registry here serves.
package com.amplifyframework.core

fun interface Consumer<T> {
    fun accept(value: T)
}
