/*
 * Reads and writes of Compose state used by the list items. Reading `value` during composition
 * subscribes the caller, and writing it recomposes every reader.
 */
package llc.itdev.incy.ui.statistics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.VLESSConfig

// Flags
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Writes exactly like setFlag and setDone; the names differ only for their callers. With the
 * default policy of mutableStateOf, writing an equal value does not trigger recomposition.
 */
internal fun resetFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Only reads, and never changes the state.
 */
internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setDone(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun MutableState<Boolean>.setExpanded(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.setFlagValue(value: Boolean) { this.value = value }
/**
 * Takes a read-only State, so a state produced elsewhere, such as one collected from a flow, can
 * be passed in.
 */
internal fun isLoading(state: State<Boolean>): Boolean = state.value
/**
 * Despite its name, this is a getter. setDirectDomains-style writes go through setDirectBypassLan
 * below.
 */
internal fun directBypassLan(state: MutableState<Boolean>): Boolean = state.value
internal fun setDirectBypassLan(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Text
internal fun getTextState(state: MutableState<String>): String = state.value
/**
 * Replaces the whole string with no trimming or validation.
 */
internal fun setTextState(state: MutableState<String>, value: String) { state.value = value }
/**
 * The receiver forms here read and write the same value as the function forms above.
 */
internal fun MutableState<String>.getSearchText(): String = value
internal fun MutableState<String>.setSearchText(text: String) { value = text }
internal fun setMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun getStringValue(state: State<String>): String = state.value
/**
 * Accepts a read-only State, so callers cannot change the mode through this helper.
 */
internal fun currentMode(state: State<String>): String = state.value
internal fun readSourceUrl(state: MutableState<String>): String = state.value
internal fun writeSourceUrl(state: MutableState<String>, value: String) { state.value = value }
internal fun MutableState<String>.readInput(): String = value
/**
 * Routes are held as a single string, and updateRoutes replaces it whole.
 */
internal fun routesText(state: MutableState<String>): String = state.value
internal fun updateRoutes(state: MutableState<String>, value: String) { state.value = value }

// Routing rule editors: the domain and IP lists of each outbound, and the chosen outbound
internal fun domains(state: MutableState<String>): String = state.value
/**
 * Each domain and IP list is stored as one raw string. None of these helpers parse or split it.
 */
internal fun setDomains(state: MutableState<String>, value: String) { state.value = value }
internal fun ips(state: MutableState<String>): String = state.value
internal fun setIps(state: MutableState<String>, value: String) { state.value = value }
internal fun directDomains(state: MutableState<String>): String = state.value
internal fun setDirectDomains(state: MutableState<String>, value: String) { state.value = value }
internal fun directIps(state: MutableState<String>): String = state.value
internal fun setDirectIps(state: MutableState<String>, value: String) { state.value = value }
internal fun proxyDomains(state: MutableState<String>): String = state.value
internal fun setProxyDomains(state: MutableState<String>, value: String) { state.value = value }
internal fun proxyIps(state: MutableState<String>): String = state.value
internal fun setProxyIps(state: MutableState<String>, value: String) { state.value = value }
/**
 * Null passes straight through both the getter and the setter, so a null routing mode can be read
 * and stored again.
 */
internal fun routingMode(state: MutableState<String?>): String? = state.value
internal fun setRoutingMode(state: MutableState<String?>, value: String?) { state.value = value }

// Other types
internal fun MutableState<Int>.getCount(): Int = value
/**
 * Stores the value as given, with no bounds check, so negative counts are kept.
 */
internal fun MutableState<Int>.setCount(value: Int) { this.value = value }
/**
 * The interval is stored as a raw Long, with no conversion in either direction.
 */
internal fun readUpdateInterval(state: MutableState<Long>): Long = state.value
internal fun writeUpdateInterval(state: MutableState<Long>, value: Long) { state.value = value }
/**
 * Returns the same value as getStringSetState; both read the set without copying it.
 */
internal fun getStringSetValue(state: State<Set<String>>): Set<String> = state.value
internal fun getStringSetState(state: State<Set<String>>): Set<String> = state.value
internal fun State<List<String>>.getStringList(): List<String> = value
/**
 * Returns null while no config is held.
 */
internal fun getConfigValue(state: State<VLESSConfig?>): VLESSConfig? = state.value
/**
 * The parameter is non-null, so this helper can replace the config but cannot clear it back to
 * null.
 */
internal fun MutableState<VLESSConfig?>.setConfigState(config: VLESSConfig) { value = config }
/**
 * Like setConfigState, this takes only a non-null Subscription, so it cannot reset the state to
 * null.
 */
internal fun setSubscriptionState(state: MutableState<Subscription?>, value: Subscription) { state.value = value }
