/*
 * A function object whose every call builds a new InitiateAnonymousId over the same settings
 * store.
 */
package session

import prefs.StoredValues
import store.SettingsStore

class SessionFactory(val dataStore: SettingsStore<StoredValues>) : () -> InitiateAnonymousId {
    override fun invoke(): InitiateAnonymousId {
        return InitiateAnonymousId(
            dataStore
        )
    }
}
