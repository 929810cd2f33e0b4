/*
 * Keeps a single running process per cache directory and passes launch arguments from later
 * processes to it. The first process to get an exclusive lock on the lock file becomes primary and
 * starts a listener. Off Windows the listener is a Unix domain socket server; on Windows, or when
 * the socket cannot be bound, it polls a directory for .url files. A secondary process forwards a
 * URL argument, or a show request, over the same channels, and the result tells it whether to keep
 * running. Messages the primary receives are emitted on events, and a shutdown hook releases the
 * lock and deletes the lock and socket files.
 */
package llc.itdev.incy.service

import llc.itdev.incy.data.local.writeAtomically
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import java.io.File
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.FileLock
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object SingleInstance {
    /**
     * The lock only lasts while this file's channel stays open, so these references are kept for
     * the life of the process.
     */
    private var lockFile: RandomAccessFile? = null
    private var fileLock: FileLock? = null
    private var serverChannel: ServerSocketChannel? = null

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * With no replay, collectors only see messages that arrive after they subscribe.
     */
    private val _events = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events

    private fun lockFilePath(): File = File(AppPaths.cacheDir, "incy.lock")
    private fun socketPath(): Path = File(AppPaths.cacheDir, "incy.sock").toPath()
    private fun ipcDir(): File = File(AppPaths.cacheDir, "ipc")

    /**
     * Returns false only when this process is secondary and forwarding succeeded. With args
     * ["--debug"], forwardData is null and forwarded stays false, so the process also continues
     * and returns true.
     */
    fun tryAcquire(args: Array<String>): Boolean {
        System.err.println("[SingleInstance] tryAcquire: args=${args.toList()}")
        lockFilePath().parentFile?.mkdirs()

        try {
            val raf = RandomAccessFile(lockFilePath(), "rw")
            // tryLock returns null at once, without blocking, when another process holds the lock.
            val lock = raf.channel.tryLock()
            if (lock != null) {
                lockFile = raf
                fileLock = lock
                if (OsDetector.isWindows()) {
                    startFileListener()
                } else {
                    startSocketServer()
                }
                Runtime.getRuntime().addShutdownHook(Thread(::cleanup))
                System.err.println("[SingleInstance] Primary instance acquired")
                return true
            } else {
                raf.close()
            }
        } catch (e: Exception) {
            // Any failure here, such as an unwritable cache directory, lets this process run as
            // primary without holding a lock.
            System.err.println("[SingleInstance] Lock error: ${e.message}, proceeding as primary")
            return true
        }

        // Forward a URL argument, or a show request when launched without arguments
        val forwardData = args.firstOrNull { it.contains("://") } ?: if (args.isEmpty()) "__SHOW__" else null
        var forwarded = false

        if (forwardData != null) {
            forwarded = if (OsDetector.isWindows()) {
                forwardViaFile(forwardData)
            } else {
                // The file fallback covers a primary whose socket server failed and which fell
                // back to file polling.
                forwardViaSocket(forwardData) || forwardViaFile(forwardData)
            }
        }

        System.err.println("[SingleInstance] Secondary instance, forwarded=$forwarded")
        return !forwarded
    }

    private fun startSocketServer() {
        try {
            // A socket file left by an earlier run would make bind fail, so it is removed first.
            socketPath().toFile().delete()
            val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            channel.bind(UnixDomainSocketAddress.of(socketPath()))
            serverChannel = channel
            scope.launch {
                while (true) {
                    try {
                        // accept blocks an IO thread. Each client gets a single read of at most
                        // 4096 bytes, so longer or split messages arrive cut off.
                        val client = channel.accept()
                        val buf = ByteBuffer.allocate(4096)
                        val read = client.read(buf)
                        client.close()
                        if (read > 0) {
                            buf.flip()
                            val message = Charsets.UTF_8.decode(buf).toString().trim()
                            if (message.isNotBlank()) {
                                System.err.println("[SingleInstance] Received via Unix socket: $message")
                                _events.emit(message)
                            }
                        }
                    } catch (_: Exception) {
                        // Once cleanup closes the channel and clears serverChannel, accept throws
                        // and the loop ends; other errors just retry.
                        if (serverChannel == null) break
                    }
                }
            }
            System.err.println("[SingleInstance] Unix socket server started: ${socketPath()}")
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Unix socket failed: ${e.message}, falling back to file IPC")
            startFileListener()
        }
    }

    private fun startFileListener() {
        ipcDir().mkdirs()
        // Leftover files from an earlier run, including .tmp files, are removed so old requests
        // are not replayed.
        ipcDir().listFiles()?.forEach { it.delete() }
        scope.launch {
            while (true) {
                try {
                    // Polls every 300 ms for as long as the process lives.
                    delay(300)
                    val files = ipcDir().listFiles { f -> f.extension == "url" }
                    if (files != null) {
                        // Names start with the sender's millisecond time, so sorting by name
                        // roughly follows send order.
                        for (file in files.sortedBy { it.name }) {
                            val message = file.readText().trim()
                            // The file is deleted before the emit, so a message is handled once
                            // even if the emit fails.
                            file.delete()
                            if (message.isNotBlank()) {
                                System.err.println("[SingleInstance] Received via file IPC: $message")
                                _events.emit(message)
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
        }
        System.err.println("[SingleInstance] File IPC listener started: ${ipcDir()}")
    }

    private fun forwardViaSocket(data: String): Boolean {
        return try {
            val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
            channel.connect(UnixDomainSocketAddress.of(socketPath()))
            // The newline is removed again by trim on the receiving side.
            val buf = ByteBuffer.wrap((data + "\n").toByteArray(Charsets.UTF_8))
            channel.write(buf)
            channel.close()
            System.err.println("[SingleInstance] Forwarded via Unix socket: $data")
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Unix socket forward failed: ${e.message}")
            false
        }
    }

    private fun forwardViaFile(data: String): Boolean {
        return try {
            ipcDir().mkdirs()
            // Combining milliseconds with nanoTime makes name clashes between concurrent senders
            // unlikely.
            val file = File(ipcDir(), "${System.currentTimeMillis()}_${System.nanoTime()}.url")
            // Written under a .tmp name and then moved, so the listener never reads a half-written
            // .url file.
            writeAtomically(file, data.toByteArray(Charsets.UTF_8))
            System.err.println("[SingleInstance] Forwarded via file IPC: $data")
            true
        } catch (e: Exception) {
            System.err.println("[SingleInstance] File IPC failed: ${e.message}")
            false
        }
    }

    fun registerUrlScheme() {
        if (!OsDetector.isWindows()) return
        try {
            // Prefers the jpackage launcher path, then the current process command, and gives up
            // if neither is known.
            val exe = System.getProperty("jpackage.app-path") ?: ProcessHandle.current().info().command().orElse(null) ?: return
            System.err.println("[SingleInstance] Registering incy:// with exe: $exe")

            val cmds = listOf(
                listOf("reg", "add", "HKCU\\Software\\Classes\\incy", "/ve", "/d", "URL:incy Protocol", "/f"),
                listOf("reg", "add", "HKCU\\Software\\Classes\\incy", "/v", "URL Protocol", "/d", "", "/f"),
                listOf("reg", "add", "HKCU\\Software\\Classes\\incy\\shell\\open\\command", "/ve", "/d", "\"$exe\" \"%1\"", "/f"),
            )
            for (cmd in cmds) {
                // Each command gets up to 3 seconds. Exit codes are not checked, and a command
                // that times out is left running.
                ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(3, TimeUnit.SECONDS)
            }
        } catch (e: Exception) {
            System.err.println("[SingleInstance] URL scheme registration failed: ${e.message}")
        }
    }

    fun registerLinuxUrlScheme() {
        if (!OsDetector.isLinux()) return
        try {
            val desktopDir = File(System.getProperty("user.home"), ".local/share/applications")
            desktopDir.mkdirs()
            // The first existing install path wins; otherwise the current process command is used.
            val exe = listOf("/opt/incy/bin/incy", "/usr/bin/incy", "/usr/local/bin/incy")
                .firstOrNull { File(it).exists() }
                ?: ProcessHandle.current().info().command().orElse(null) ?: return
            val desktop = File(desktopDir, "incy.desktop")
            desktop.writeText("""
                [Desktop Entry]
                Name=INCY
                Comment=INCY Client
                Exec=$exe %u
                Icon=incy
                Terminal=false
                Type=Application
                Categories=Network;VPN;
                MimeType=x-scheme-handler/incy;
                StartupWMClass=incy
            """.trimIndent())
            val cmd = listOf("xdg-mime", "default", "incy.desktop", "x-scheme-handler/incy")
            ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            System.err.println("[SingleInstance] Linux URL scheme registration failed: ${e.message}")
        }
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. The lock is released
     * before its file is closed and deleted.
     */
    private fun cleanup() {
        try { serverChannel?.close(); serverChannel = null } catch (_: Exception) {}
        try { fileLock?.release(); fileLock = null } catch (_: Exception) {}
        try { lockFile?.close(); lockFile = null } catch (_: Exception) {}
        try { lockFilePath().delete() } catch (_: Exception) {}
        try { socketPath().toFile().delete() } catch (_: Exception) {}
    }
}
