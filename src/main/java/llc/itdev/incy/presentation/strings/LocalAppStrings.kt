package llc.itdev.incy.presentation.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** Gives the composition its [AppStrings]; callers reach it through the object name only. */
object LocalAppStrings {
    private val russian = AppStrings(russian = true)
    private val english = AppStrings(russian = false)

    private val options = listOf(
        LanguageOption("system", "🌐", "System", "System default"),
        LanguageOption("ru", "🇷🇺", "Русский", "Русский"),
        LanguageOption("en", "🇬🇧", "English", "English"),
    )

    private val local = staticCompositionLocalOf { forCode("system") }

    val current: AppStrings
        @Composable
        @ReadOnlyComposable
        get() = local.current

    /** The strings for a language code; "system" and unknown codes follow the JVM's default locale. */
    fun forCode(code: String): AppStrings = when (code) {
        "ru" -> russian
        "en" -> english
        else -> if (Locale.getDefault().language == "ru") russian else english
    }

    @Composable
    fun ProvideStrings(languageCode: String, content: @Composable () -> Unit) {
        CompositionLocalProvider(local provides forCode(languageCode), content = content)
    }

    fun languages(): List<LanguageOption> = options
}
