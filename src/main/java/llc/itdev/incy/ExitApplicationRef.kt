/*
 * Wraps an application scope as a plain function, so callers can trigger app exit.
 */
package llc.itdev.incy

import androidx.compose.ui.window.ApplicationScope

// Bound reference to ApplicationScope::exitApplication.
class ExitApplicationRef(private val scope: ApplicationScope) : () -> Unit {
    override fun invoke() = scope.exitApplication()
}
