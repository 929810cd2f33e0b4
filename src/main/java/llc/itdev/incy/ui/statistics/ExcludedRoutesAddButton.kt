/*
 * Renders a text button that hands the text held in the shared input state to onSubmit when
 * pressed, labelled by labels and coloured with the palette's primary colour.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

internal class ExcludedRoutesAddButton(
    private val onSubmit: (String) -> Unit,
    private val input: MutableState<String>,
    private val labels: AppStrings,
    private val palette: AppColors
) {
    @Composable operator fun invoke() {
        // The input is read inside the remembered lambda, so each click submits the text current
        // at that moment, and the lambda is rebuilt only when onSubmit changes.
        val submit = remember(onSubmit) { { onSubmit(input.readInput()) } }
        TextButton(onClick = submit) {
            Text(labels.addLabel(), color = palette.primaryColor())
        }
    }
}
