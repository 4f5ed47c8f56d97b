// Stand-in for com.amplifyframework:core (devmenu.DeveloperMenuActivity), which no registry here
// serves: the screen that hosts the developer menu; HideAction finishes it.
package com.amplifyframework.devmenu

import android.app.Activity

class DeveloperMenuActivity : Activity()
