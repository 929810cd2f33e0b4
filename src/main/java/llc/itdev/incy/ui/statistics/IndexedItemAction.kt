/*
 * Adapts a two-argument action into an index-only function by also passing items[index].
 */
package llc.itdev.incy.ui.statistics

class IndexedItemAction(val action: (Int, Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return action.invoke(index, items.get(index))
    }
}
