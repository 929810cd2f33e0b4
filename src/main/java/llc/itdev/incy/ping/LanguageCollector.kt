package llc.itdev.incy.ping

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emitted language code overwrites owner's mutableLanguage, so the latest value wins.
 */
class LanguageCollector(private val owner: AppSettings) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        owner.mutableLanguage.value = value
    }
}
