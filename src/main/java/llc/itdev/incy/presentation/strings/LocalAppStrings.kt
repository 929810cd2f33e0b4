package llc.itdev.incy.presentation.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** Gives the composition its [AddContentStrings]; callers reach it through the object name only. */
object LocalAppStrings {
    private val russian = AddContentStrings(russian = true)
    private val english = AddContentStrings(russian = false)

    private val options = listOf(
        LanguageOption("system", "🌐", "System", "System default"),
        LanguageOption("ru", "🇷🇺", "Русский", "Русский"),
        LanguageOption("en", "🇬🇧", "English", "English"),
    )

    private val local = staticCompositionLocalOf { forCode("system") }

    val current: AddContentStrings
        @Composable
        @ReadOnlyComposable
        get() = local.current

    /** The strings for a language code; "system" and unknown codes follow the JVM's default locale. */
    fun forCode(code: String): AddContentStrings = when (code) {
        "ru" -> russian
        "en" -> english
        else -> if (Locale.getDefault().language == "ru") russian else english
    }

    /** [title] is the chosen language code. */
    @Composable
    fun ProvideStrings(title: String, content: @Composable () -> Unit) {
        CompositionLocalProvider(local provides forCode(title), content = content)
    }

    @Composable
    fun provide(title: String, content: @Composable () -> Unit) = ProvideStrings(title, content)

    fun languages(): List<LanguageOption> = options
}
