/*
 * Returns null for every index once items[index] is read, so out-of-range indexes throw.
 */
package llc.itdev.incy.ui.statistics

class ItemTypeProvider(val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
