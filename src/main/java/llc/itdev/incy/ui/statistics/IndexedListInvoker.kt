/*
 * Returns mapper applied to the element at the given list index.
 */
package llc.itdev.incy.ui.statistics

class IndexedListInvoker(
    private val mapper: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return mapper(items[p1])
    }
}
