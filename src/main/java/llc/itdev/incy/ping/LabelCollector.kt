package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted label overwrites owner's mutableLabel, so the latest value wins.
 */
class LabelCollector(private val owner: AppSettings) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        owner.mutableLabel.value = value
    }
}
