/*
 * Shows a settings row with a label and its current value; tapping the row opens a dropdown of the
 * options, and picking one reports it and closes the menu. One remembered Boolean state, created
 * in SettingsDropdown, is shared by the row's click handler, the menu's dismiss handler and each
 * item's click through selectItem, and the menu's visibility follows it. The chosen value is not
 * stored here: the caller must pass the new value back in as value before the row text and the
 * highlight change.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.AppColors
import llc.itdev.incy.presentation.theme.LocalAppColors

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
    // Each string becomes one menu item. An empty list opens an empty menu. Duplicate strings give
    // duplicate items, and every duplicate equal to currentValue is highlighted.
    items.forEach { item ->
        DropdownMenuItem(
            text = { DropdownItemText(item, currentValue, colors) },
            onClick = { selectItem(onSelect, item, expanded) }
        )
    }
}

/**
 * The caller's callback runs first. Only then is the shared expanded state handed to setFlag, so
 * the menu closes after the choice has been delivered.
 */
private fun selectItem(
    onSelect: (String) -> Unit,
    item: String,
    expanded: MutableState<Boolean>
) {
    onSelect(item)
    // закрывает меню после выбора
    setFlag(expanded, false)
}

/** Label with the current [value]; tapping opens a menu of [options], and a choice goes to [onSelect]. */
@Composable
fun SettingsDropdown(label: String, value: String, options: List<String>, onSelect: (String) -> Unit) {
    val colors = LocalAppColors.current
    // remember keeps this flag across recompositions. It starts as false, so the menu is closed on
    // first display.
    val expanded = remember { mutableStateOf(false) }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { setFlag(expanded, true) }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the leftover width, which pushes the value and the
            // arrow to the end of the row.
            Text(label, Modifier.weight(1f), color = colors.textPrimary, fontSize = 14.sp)
            Text(value, color = colors.accent, fontSize = 13.sp)
            Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = colors.textSecondary)
        }
        // The menu is shown while expanded.value is true. A dismiss, such as a tap outside the
        // menu, goes through setFlag with false.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { setFlag(expanded, false) },
            modifier = Modifier.background(colors.surface)
        ) {
            // The row's value is passed as currentValue, so the item that matches the displayed
            // value gets the primary colour.
            DropdownItems(options, onSelect, value, colors, expanded)
        }
    }
}
