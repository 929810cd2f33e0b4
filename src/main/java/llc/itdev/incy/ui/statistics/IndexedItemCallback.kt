/*
 * Turns an index into callback(index, items[index]); an index outside items throws.
 */
package llc.itdev.incy.ui.statistics

class IndexedItemCallback(val callback: (Int, Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return callback.invoke(index, items.get(index))
    }
}
