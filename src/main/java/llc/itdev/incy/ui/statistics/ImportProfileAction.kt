package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import llc.itdev.incy.data.subscription.ProfileRepository
import llc.itdev.incy.domain.model.RoutingProfile

/**
 * Saves a [RoutingProfile] into the [ProfileRepository] and reports the
 * result through the given message and flag states.
 */
internal class ImportProfileAction(
    private val repository:   ProfileRepository,
    private val profile:      RoutingProfile,
    private val messageState: MutableState<String>,
    private val failedState:  MutableState<Boolean>,
    private val savingState:  MutableState<Boolean>,
) {
    suspend fun run() {
        // Any Exception from save is caught, so a failed save reaches the screen as text in
        // messageState instead of propagating.
        try {
            repository.importProfile(profile, autoSelect = false)
            setMessage(messageState, "Profile '${profile.name}' imported and saved successfully")
            setFlag(failedState, false)
        } catch (e: Exception) {
            setMessage(messageState, "Failed to save profile: ${e.message}")
            setFlag(failedState, true)
        }
        // This runs after both branches, so savingState becomes false on success and on failure.
        setDone(savingState, false)
    }
}
