package llc.itdev.incy.presentation.theme

/** The theme choice shown in the settings; the same thing as [ThemeColor]. */
typealias AppTheme = ThemeColor
