/*
 * Suspending call that sets the preferences flag to true.
 */
package llc.itdev.incy

import llc.itdev.incy.data.local.PreferencesManager

suspend fun enableFlag(preferences: PreferencesManager) {
    preferences.setFlag(true)
}
