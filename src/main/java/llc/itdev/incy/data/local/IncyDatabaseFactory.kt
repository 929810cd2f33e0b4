package llc.itdev.incy.data.local

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import llc.itdev.incy.platform.AppPaths
import llc.itdev.incy.platform.OsDetector
import java.util.Properties

/**
 * Creates database instances with platform-aware initialization.
 *
 * Uses [AppPaths] for cross-platform data directory resolution and creates a
 * JDBC SQLite driver backed by this file. Runs schema migration on startup.
 */
object IncyDatabaseFactory {

    /**
     * Creates and initializes the database.
     * Creates the schema if the tables don't exist yet.
     */
    fun createDatabase(): IncyDatabase {
        val dbFile = AppPaths.databaseFile

        // Ensure parent directory exists
        val parentDir = dbFile.parentFile
        val dirOk = if (parentDir != null && !parentDir.exists()) {
            // mkdirs() returns false if another process created the directory first, so existence
            // is checked again before treating it as a failure.
            parentDir.mkdirs() || parentDir.exists()
        } else if (parentDir != null) {
            true
        } else {
            false
        }

        // This only logs, and startup carries on. A file path without a parent gives no message.
        if (!dirOk && parentDir != null) {
            System.err.println("[DB] FATAL: Failed to create database directory: ${parentDir.absolutePath}")
        }

        System.err.println("[DB] Database path: ${dbFile.absolutePath} (exists=${dbFile.exists()}, dir=${parentDir?.exists()})")

        // Create driver with WAL mode enabled
        val url = "jdbc:sqlite:${dbFile.absolutePath}"
        val props = Properties().apply {
            put("journal_mode", "WAL")
        }
        val driver = JdbcSqliteDriver(url, props)

        // Read current schema version (0 for fresh DB or pre-migration DB)
        val version = driver.executeQuery(
            identifier = null,
            sql = "PRAGMA user_version",
            mapper = { cursor ->
                QueryResult.Value(if (cursor.next().value) cursor.getLong(0)?.toInt() ?: 0 else 0)
            },
            parameters = 0,
        ).value

        // A file with a 'servers' table but user_version 0 keeps its data and is only stamped; the
        // full schema is created only when that table is absent.
        if (version == 0) {
            // Check if tables already exist without a stamped user_version
            val tablesExist = driver.executeQuery(
                identifier = null,
                sql = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='servers'",
                mapper = { cursor ->
                    QueryResult.Value(if (cursor.next().value) (cursor.getLong(0) ?: 0L) > 0L else false)
                },
                parameters = 0,
            ).value

            if (!tablesExist) {
                IncyDatabase.Schema.create(driver)
            }

            // Stamp schema version
            driver.execute(null, "PRAGMA user_version = 1", 0, null)
        }

        // Run incremental migrations for existing databases
        runMigrations(driver)

        // Lock down DB file permissions
        try {
            // This runs after the schema work, so the file exists by the time its permissions are
            // changed.
            if (OsDetector.isWindows()) {
                OsDetector.lockDownPath(dbFile.absolutePath)
            } else {
                // Order matters: access is first removed for everyone, then granted back to the
                // owner only, leaving the file owner read/write.
                dbFile.setReadable(false, false)
                dbFile.setReadable(true, true)
                dbFile.setWritable(false, false)
                dbFile.setWritable(true, true)
                dbFile.setExecutable(false, false)
            }
        } catch (e: Exception) {
            // Best-effort — don't break startup if locking down permissions fails
        }

        return IncyDatabase(driver)
    }

    /** Applies schema migrations; a failing ALTER TABLE (e.g. column already exists) is ignored. */
    private fun runMigrations(driver: SqlDriver) {
        fun addColumn(table: String, column: String, definition: String) {
            try {
                driver.execute(null, "ALTER TABLE $table ADD COLUMN $column $definition", 0, null)
            } catch (e: Exception) {
            }
        }

        // These run on every startup. On an already migrated file each ALTER fails and is ignored,
        // so new columns go at the end of this list. SQLite needs a DEFAULT to add a NOT NULL
        // column.
        addColumn("subscriptions", "orderIndex", "INTEGER NOT NULL DEFAULT 0")
        addColumn("servers", "wgAddress", "TEXT")
        addColumn("servers", "wgReserved", "TEXT")
        addColumn("servers", "wgMtu", "INTEGER")
        addColumn("subscriptions", "routingProfileName", "TEXT")
        addColumn("servers", "noises", "TEXT")
    }
}
