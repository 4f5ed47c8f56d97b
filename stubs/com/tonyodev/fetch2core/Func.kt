// Stand-in for com.tonyodev.fetch2:fetch2core (Func), which no registry here serves.
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
