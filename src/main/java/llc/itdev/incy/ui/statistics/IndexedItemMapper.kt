/*
 * Turns an index into the result of action applied to that index and the item at it.
 */
package llc.itdev.incy.ui.statistics

class IndexedItemMapper(
    private val action:(Int, Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return action(index, items[index])
    }
}
