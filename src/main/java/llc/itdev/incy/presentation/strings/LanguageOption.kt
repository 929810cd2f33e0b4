package llc.itdev.incy.presentation.strings

/**
 * One entry of the language picker. [code] is what settings store ("system", "ru", "en"),
 * [name] is shown in the settings subtitle and [displayName] in the language list.
 */
data class LanguageOption(
    val code: String,
    val flag: String,
    val name: String,
    val displayName: String,
) {
    fun code() = code
    fun flag() = flag
    fun displayName() = displayName
}
