/*
 * Yields null for any index, after reading items[index], which throws when out of range.
 */
package llc.itdev.incy.ui.statistics

class ItemKeyProvider(val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
