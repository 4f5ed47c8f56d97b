// Stand-in for com.amplifyframework:core (Action), which no registry here serves.
package com.amplifyframework.core

fun interface Action {
    fun call()
}
