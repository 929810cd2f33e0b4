package llc.itdev.incy.ui.statistics

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Компонент: Контент раскрываемого элемента.
 * Description:
 * - Колонка с отступом сверху для дочернего контента внутри AnimatedVisibility.
 * Keywords:
 * - Контент, Анимация, Видимость.
 */
@Composable
internal fun AnimatedVisibilityScope.ExpandableItemContent(
    content: @Composable ColumnScope.() -> Unit
) {
    // The 4.dp top gap belongs to the animated content, so it appears and collapses together with
    // the children instead of staying as a fixed gap.
    Column(
        modifier = Modifier.padding(top = 4.dp)
    ) { content() }
}
