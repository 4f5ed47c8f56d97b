// Stand-in for com.amplifyframework:core (devmenu.DeveloperMenu), which no registry here serves.
// The own classes SharedClickListener, ScreenClickListener and TargetClickListener of this package
// live in src/main/java.
package com.amplifyframework.devmenu

class DeveloperMenu private constructor() {
    /** Closes the developer menu screen. */
    fun interface HideAction {
        fun hideDeveloperMenu()
    }
}
