package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.Composable
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.ping.RoutingViewModel

/** Routing profiles: the list, the editor and the geo data. */
@Composable
fun RoutingScreen(routingViewModel: RoutingViewModel, onBack: () -> Unit) {
    androidx.compose.material3.Text("Routing")
}

/** A routing profile offered by an incy://routing/add link, to review and save. */
@Composable
fun RoutingImportScreen(profile: RoutingProfile, routingViewModel: RoutingViewModel, onDone: () -> Unit) {
    androidx.compose.material3.Text("Import ${profile.name}")
}
