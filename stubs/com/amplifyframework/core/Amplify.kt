// Stand-in for com.amplifyframework:core (Amplify), which no registry here serves. Only the Auth
// category exists; it runs on the stand-in Cognito plugin, which keeps accounts on this device.
package com.amplifyframework.core

import android.content.Context
import com.amplifyframework.AmplifyException
import com.amplifyframework.auth.AuthCategory
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin

object Amplify {
    @JvmField
    val Auth: AuthCategory = AuthCategory()

    @Throws(AmplifyException::class)
    @JvmStatic
    fun addPlugin(plugin: AWSCognitoAuthPlugin) {
        if (Auth.plugin != null) {
            throw AmplifyException("An auth plugin is already added.", null, "Add the plugin only once.")
        }
        Auth.plugin = plugin
    }

    @Throws(AmplifyException::class)
    @JvmStatic
    fun configure(context: Context) {
        val plugin = Auth.plugin
            ?: throw AmplifyException("No auth plugin was added.", null, "Call addPlugin before configure.")
        plugin.configure(context.applicationContext)
    }
}
