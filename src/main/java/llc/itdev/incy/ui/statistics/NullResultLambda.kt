/*
 * Function object that ignores its argument and always returns null.
 */
package llc.itdev.incy.ui.statistics

object NullResultLambda : (Any?) -> Any?
{
    override fun invoke(item: Any?): Any? = null
}
