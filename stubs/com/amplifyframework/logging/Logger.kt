// Stand-in for com.amplifyframework:core (logging.Logger), which no registry here serves.
package com.amplifyframework.logging

interface Logger {
    fun verbose(message: String?)
}
