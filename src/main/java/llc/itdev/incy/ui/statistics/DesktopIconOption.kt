/*
 * Holds a key, a resource path and a label as one immutable value.
 */
package llc.itdev.incy.ui.statistics

internal data class DesktopIconOption(
    val key: String,
    val resourcePath: String,
    val label: String,
)
