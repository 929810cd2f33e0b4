package llc.itdev.incy.ui.statistics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Компонент: Отображение текста элемента выпадающего списка.
 * Description:
 * - Рендерит текст элемента с цветом, зависящим от выбранного значения.
 * Keywords:
 * - Отображение, Текст, Цвет, Dropdown.
 */
@Composable
internal fun DropdownItemText(
    label: String,
    currentValue: String,
    colors: AppColors
) {
    // Exact string equality decides the highlight, so only a label identical to currentValue gets
    // the primary colour.
    Text(
        label,
        color = if (label == currentValue)
            colors.primary()
        else
            colors.textPrimary()
    )
}
