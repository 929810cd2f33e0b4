/*
 * Click callback that, when invoked, selects the given icon option's key in the app settings.
 */
package llc.itdev.incy.ui.statistics

import llc.itdev.incy.ping.AppSettings

internal class PreferenceClickAction(private val preferences: AppSettings, private val item: DesktopIconOption) : () -> Unit
{
    override fun invoke()
    {
        preferences.selectIcon(item.key)
    }
}
