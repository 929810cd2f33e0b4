/*
 * Shared test fixtures. startTestGraph swaps the app's database and preferences for files in one
 * temporary folder. serve, listener and shareLinks give loopback endpoints and links that point at
 * them. eventually polls suspend conditions.
 */
package llc.itdev.incy

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import llc.itdev.incy.data.local.IncyDatabase
import llc.itdev.incy.data.local.PreferencesManager
import llc.itdev.incy.di.AppModule
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import kotlin.concurrent.thread

/** A fresh SQLite file and preferences file in a temporary folder. */
fun tempDatabase(dir: File = Files.createTempDirectory("incy").toFile()): IncyDatabase {
    // The database is file-backed, so data lives in the given folder.
    val driver = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "incy.db").absolutePath}")
    // Creates the tables on the new, empty file.
    IncyDatabase.Schema.create(driver)
    return IncyDatabase(driver)
}

/** The program's Koin graph over a temporary database and preferences file. */
fun startTestGraph(): Koin {
    // startKoin throws if a graph is already running, so any graph left by an earlier test is
    // stopped first.
    stopKoin()
    val dir = Files.createTempDirectory("incy").toFile()
    return startKoin {
        // Lets the two singles below replace AppModule's own database and preferences definitions.
        allowOverride(true)
        modules(AppModule.koinModules() + module {
            single { tempDatabase(dir) }
            single { PreferencesManager(File(dir, "preferences.json")) }
        })
    }.koin
}

/** Serves [body] at http://127.0.0.1:port/sub until stopped. */
fun serve(body: String, path: String = "/sub"): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext(path) { exchange ->
        val bytes = body.toByteArray()
        // A length of -1 tells HttpServer there is no body, so an empty string becomes an empty
        // 200 response.
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    start()
}

/**
 * Port 0 at bind time picks a free port, so the real one is read back from the bound address.
 */
val HttpServer.url: String get() = "http://127.0.0.1:${address.port}/sub"

/** A local TCP listener that accepts and closes connections. */
fun listener(): ServerSocket = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).also { server ->
    thread(isDaemon = true) { while (!server.isClosed) runCatching { server.accept().close() } }
}

/** A port nothing listens on. */
fun closedPort(): Int = ServerSocket(0).use { it.localPort }

fun shareLinks(port: Int) = listOf(
    "vless://0b8f4c2e-1d2a-4f6e-9a3b-5c7d8e9f0a1b@127.0.0.1:$port?type=tcp&security=none#Alpha",
    "trojan://secret@127.0.0.1:$port?security=tls&sni=example.com#Beta",
    "ss://${Base64.getEncoder().encodeToString("aes-256-gcm:pass".toByteArray())}@127.0.0.1:$port#Gamma",
)

/**
 * Joins with newlines, then base64-encodes the whole text as a single subscription body.
 */
fun base64Lines(lines: List<String>): String = Base64.getEncoder().encodeToString(lines.joinToString("\n").toByteArray())

/** Waits up to [timeoutMs] for [condition]. */
fun eventually(timeoutMs: Long = 10_000, condition: suspend () -> Boolean) = runBlocking {
    // Checks every 50 ms. On timeout withTimeout throws, which fails the calling test.
    withTimeout(timeoutMs) { while (!condition()) delay(50) }
}
