/*
 * Ties both queries objects to one SqlDriver and defines the schema that creates the subscriptions
 * and servers tables. Because both objects share the driver, a table name announced by one reaches
 * listeners registered through the other, which is how getAllServers re-runs on subscription
 * changes. Schema reports version 1, and create writes the full current tables in one pass.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import llc.itdev.incy.ServerQueries
import llc.itdev.incy.SubscriptionQueries

/**
 * The app database, in the form SQLDelight generates: one queries object per table and [Schema]
 * creating both tables. Columns added later by IncyDatabaseFactory's migrations are part of the
 * CREATE statements, so a new file needs no migration.
 */
public class IncyDatabase(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Built once with the database, and callers reach the table's statements through this shared
   * instance.
   */
  public val subscriptionQueries: SubscriptionQueries = SubscriptionQueries(driver)

  public val serverQueries: ServerQueries = ServerQueries(driver)

  /**
   * The companion is named Schema, so IncyDatabase.Schema is what a driver is given to create or
   * migrate the file.
   */
  public companion object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    // Neither statement uses IF NOT EXISTS, so create must only run on a file without these
    // tables; on a file that has them, the first statement fails.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The 0 is the parameter count, since nothing is bound. The defaults apply to inserts that
      // omit those columns: isEnabled becomes 1, serversCount 0 and orderIndex 0, the value
      // getAllServers sorts subscriptions by.
      driver.execute(null, """
          |CREATE TABLE subscriptions (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  customName TEXT,
          |  profileName TEXT,
          |  routingProfileName TEXT,
          |  url TEXT NOT NULL,
          |  hwid TEXT,
          |  isEnabled INTEGER NOT NULL DEFAULT 1,
          |  lastUpdated INTEGER,
          |  updateInterval INTEGER,
          |  serversCount INTEGER NOT NULL DEFAULT 0,
          |  supportURL TEXT,
          |  webPageURL TEXT,
          |  announceURL TEXT,
          |  announce TEXT,
          |  userInfoUpload INTEGER,
          |  userInfoDownload INTEGER,
          |  userInfoTotal INTEGER,
          |  userInfoExpire INTEGER,
          |  createdAt INTEGER NOT NULL,
          |  orderIndex INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // No foreign key links servers.subscriptionUrl to subscriptions.url, so removing a
      // subscription leaves its servers in place until deleteServersBySubscriptionUrl is called.
      // Until then getAllServers sorts them as -1, ahead of subscriptions with orderIndex 0 or
      // more.
      driver.execute(null, """
          |CREATE TABLE servers (
          |  id TEXT NOT NULL PRIMARY KEY,
          |  name TEXT NOT NULL,
          |  address TEXT NOT NULL,
          |  port INTEGER NOT NULL,
          |  protocol TEXT NOT NULL,
          |  uuid TEXT NOT NULL,
          |  password TEXT,
          |  flow TEXT,
          |  method TEXT,
          |  encryption TEXT NOT NULL,
          |  alterId INTEGER,
          |  network TEXT NOT NULL,
          |  security TEXT NOT NULL,
          |  headerType TEXT,
          |  host TEXT,
          |  path TEXT,
          |  serviceName TEXT,
          |  authority TEXT,
          |  mode TEXT,
          |  extra TEXT,
          |  finalmask TEXT,
          |  serverName TEXT,
          |  fingerprint TEXT,
          |  alpn TEXT,
          |  pinSHA256 TEXT,
          |  echConfigList TEXT,
          |  publicKey TEXT,
          |  shortId TEXT,
          |  spiderX TEXT,
          |  obfs TEXT,
          |  obfsPassword TEXT,
          |  fragmentPackets TEXT,
          |  fragmentLength TEXT,
          |  fragmentInterval TEXT,
          |  options TEXT,
          |  rawJson TEXT,
          |  upMbps INTEGER,
          |  downMbps INTEGER,
          |  subscriptionId TEXT,
          |  subscriptionUrl TEXT,
          |  latencyMs INTEGER,
          |  link TEXT,
          |  sortIndex INTEGER NOT NULL,
          |  wgAddress TEXT,
          |  wgReserved TEXT,
          |  noises TEXT,
          |  wgMtu INTEGER,
          |  allowInsecure INTEGER,
          |  createdAt INTEGER NOT NULL,
          |  updatedAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // QueryResult.Unit is the finished, value-less result that a synchronous schema returns.
      return QueryResult.Unit
    }

    /**
     * Version 1 is the only version; later columns are added by IncyDatabaseFactory.
     */
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
