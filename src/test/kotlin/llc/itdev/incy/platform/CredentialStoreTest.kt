package llc.itdev.incy.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

// The build puts src/test/bin first on the tests' PATH: its secret-tool fails as one does when no keyring daemon runs.
class CredentialStoreTest {
    @Test
    fun aFailingKeyringKeepsSetValuesAndMovedLegacyFiles() {
        val value = "kept ${System.nanoTime()}"
        LinuxCredentialStore.set("test_value", value)
        assertEquals(value, LinuxCredentialStore.get("test_value"))

        File(AppPaths.baseDir, ".hwid").apply { parentFile.mkdirs() }.writeText("legacy $value")
        LinuxCredentialStore.clear()
        assertEquals("legacy $value", LinuxCredentialStore.get("hwid"))
    }
}
