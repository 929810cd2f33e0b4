/*
 * Renders the single-line search box bound to a shared MutableState query. Each edit is written
 * back through setQuery, and the trailing slot delegates to ClearQueryIconContent, which empties
 * the same state. The box shows whatever getSearchText returns on each recomposition, so clearing
 * the state from the icon also empties the text field. The placeholder, the leading icon and the
 * colors come from the theme and strings passed in.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.strings.AppStrings
import llc.itdev.incy.presentation.theme.AppColors

@Composable
fun LazyItemScope.SearchFieldContent(
    theme: AppColors,
    query: MutableState<String>,
    strings: AppStrings
) {
    // The field displays exactly this value, so typed characters appear only after onValueChange
    // has stored them in the state.
    val searchText = query.getSearchText()
    val modifier = Modifier
        .fillMaxWidth()
        .height(48.dp)
    val style = TextStyle(color = theme.primaryColor(), fontSize = 13.sp)
    val shape = RoundedCornerShape(12.dp)
    val colors = OutlinedTextFieldDefaults
        .colors(
            cursorColor = theme.secondaryColor(),
            focusedBorderColor = theme.secondaryColor(),
            unfocusedBorderColor = theme.outlineColor(),
        )
    OutlinedTextField(
        value = searchText,
        onValueChange = { query.setQuery(it) },
        modifier = modifier,
        textStyle = style,
        placeholder = { ProcessSearchPlaceholder(strings, theme)() },
        leadingIcon = { SearchIcon(theme)() },
        trailingIcon = { ClearQueryIconContent(query, theme) },
        singleLine = true,
        shape = shape,
        colors = colors,
    )
}

private fun MutableState<String>.setQuery(text: String) {
    this.setSearchText(text)
}
