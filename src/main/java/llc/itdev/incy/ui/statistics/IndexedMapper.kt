/*
 * Casts the index to Number, truncates it with toInt, and maps the list element at that position;
 * a non-numeric index throws.
 */
package llc.itdev.incy.ui.statistics

class IndexedMapper(private val mapper: (Any?) -> Any?, private val items: List<*>) : (Any) -> Any?
{
    override fun invoke(index: Any): Any? = mapper(items[(index as Number).toInt()])
}
