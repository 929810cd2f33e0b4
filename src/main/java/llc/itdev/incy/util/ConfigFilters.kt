package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig

object ConfigFilters {
    /** Configs whose name, address or id contains [query], ignoring case; all when it is blank. */
    fun byKeyword(configs: List<VLESSConfig>, query: String): List<VLESSConfig> {
        if (query.isBlank()) return configs
        val q = query.trim().lowercase()
        return configs.filter { c ->
            c.name.lowercase().contains(q) ||
                c.address.lowercase().contains(q) ||
                c.id.lowercase().contains(q)
        }
    }
}
