/*
 * Narrows a config list to the active group first, then applies the search query to that subset.
 */
package llc.itdev.incy.ping

import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.util.ConfigFilters
import llc.itdev.incy.util.GroupFilter

class FilterConfigsAction {
    suspend operator fun invoke(configs: List<VLESSConfig>, query: String, activeGroup: String): List<VLESSConfig> {
        val filtered = GroupFilter.byGroup(configs, activeGroup)
        // The keyword filter sees only configs that passed the group filter.
        return ConfigFilters.byKeyword(filtered, query)
    }
}
