/*
 * Wraps a composable lambda so callers can invoke it like a function.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable

private class ComposableContentWrapper(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() = content()
}
