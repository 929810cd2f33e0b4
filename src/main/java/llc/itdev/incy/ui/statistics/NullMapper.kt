/*
 * A function object that ignores its argument and always returns null.
 */
package llc.itdev.incy.ui.statistics

object NullMapper : (Any?) -> Any? {
    override fun invoke(v1: Any?): Any? = null
}
