package llc.itdev.incy.presentation.theme

import androidx.compose.ui.text.font.FontFamily

object AppFonts {
    /** Font of the "INCY" wordmark. No font file ships with the app, so a system family is used. */
    fun brand(): FontFamily = FontFamily.SansSerif
}
