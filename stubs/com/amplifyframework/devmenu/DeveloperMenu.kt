// Stand-in for com.amplifyframework:core (devmenu.DeveloperMenu), which no registry here serves.
// The own classes a_2/b_2/c_2 of this package live in src/main/java.
package com.amplifyframework.devmenu

class DeveloperMenu private constructor() {
    /** Closes the developer menu screen. */
    fun interface HideAction {
        fun hideDeveloperMenu()
    }
}
