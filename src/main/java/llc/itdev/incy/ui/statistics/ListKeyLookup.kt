package llc.itdev.incy.ui.statistics

/**
 * Returns null for every valid index; out-of-range indexes throw.
 */
class ListKeyLookup(private val items: List<Any?>): (Int) -> Any?{
    override fun invoke(index: Int): Any? {
        // Only checks the index; every item has the same (null) content type
        items[index]
        return null
    }
}
