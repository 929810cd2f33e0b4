package llc.itdev.incy.util

import llc.itdev.incy.domain.model.VLESSConfig

object GroupFilter {
    /** Configs of one group (subscription id); all of them when [group] is blank or "all". */
    fun byGroup(configs: List<VLESSConfig>, group: String): List<VLESSConfig> {
        if (group.isBlank() || group.equals("all", ignoreCase = true)) return configs
        return configs.filter { it.subscriptionId == group }
    }
}
