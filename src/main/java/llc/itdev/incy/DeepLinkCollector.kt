/*
 * Receives strings sent over IPC, then logs and passes each one except the "__SHOW__" marker to
 * DeepLinkHandler.
 */
package llc.itdev.incy

import kotlinx.coroutines.flow.FlowCollector
import llc.itdev.incy.service.AppLogger
import llc.itdev.incy.service.DeepLinkHandler

class DeepLinkCollector(
    private val handler: DeepLinkHandler
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value != "__SHOW__") {
            AppLogger.info("Main", "Processing deep link from IPC: $value")
            handler.handle(value)
        }
    }
}
