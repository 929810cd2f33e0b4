package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/** Colours a premium provider sets for the app, as "#RRGGBB" strings. */
@Serializable
data class ProviderTheme(
    val enabled: Boolean = true,
    val accentColor: String? = null,
    val backgroundColor: String? = null,
    val surfaceColor: String? = null,
    val textColor: String? = null,
) {
    /** True when every colour given is a "#RRGGBB" or "#AARRGGBB" string and the accent is set. */
    fun isValid(): Boolean =
        accentColor != null &&
            listOfNotNull(accentColor, backgroundColor, surfaceColor, textColor).all { COLOR.matches(it) }

    /** A valid theme that is switched on replaces the app's own colours. */
    fun isActive(): Boolean = enabled && isValid()

    companion object {
        private val COLOR = Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")
    }
}
