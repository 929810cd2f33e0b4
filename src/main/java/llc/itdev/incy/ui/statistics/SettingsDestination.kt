package llc.itdev.incy.ui.statistics

/**
 * Screen a settings row navigates to. The info and advanced links (ADVANCED, ABOUT, URL_SCHEMES)
 * go through the same navigation callback as the other rows, so they are destinations too.
 */
enum class SettingsDestination {
    APP_ICON,
    CONNECTION,
    LANGUAGE,
    PER_APP_PROXY,
    PING,
    ROUTING,
    STATISTICS,
    TUNNEL,
    TUNNEL_LOGS,
    ADVANCED,
    ABOUT,
    URL_SCHEMES,
}

/** The link rows' name for a [SettingsDestination]. */
typealias SettingsLink = SettingsDestination
