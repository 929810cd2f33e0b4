/*
 * Behaves like IndexedListInvoker: fetches the item at the index and returns mapper's result.
 */
package llc.itdev.incy.ui.statistics

class IndexedListMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return mapper(items[p1])
    }
}
