package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import llc.itdev.incy.presentation.theme.AppColors

/**
 * Компонент: Элементы выпадающего списка.
 * Description:
 * - Создаёт пункт меню для каждого строкового значения; выбор передаёт значение и закрывает меню.
 * Keywords:
 * - Список, Dropdown.
 */
@Composable
private fun ColumnScope.DropdownItems(
    items: List<String>,
    onSelect: (String) -> Unit,
    currentValue: String,
    colors: AppColors,
    expanded: MutableState<Boolean>
) {
    // Each string becomes one row, so duplicate strings give duplicate rows, and all of them
    // highlight if they equal currentValue.
    items.forEach { item ->
        DropdownMenuItem(
            text = { DropdownItemText(item, currentValue, colors) },
            onClick = { selectItem(onSelect, item, expanded) }
        )
    }
}

private fun selectItem(
    onSelect: (String) -> Unit,
    item: String,
    expanded: MutableState<Boolean>
) {
    // onSelect runs first; if it throws, the close step below is never reached and the menu stays
    // open.
    onSelect(item)
    // закрывает меню после выбора
    setFlag(expanded, false)
}
