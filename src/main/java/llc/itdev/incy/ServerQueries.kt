/*
 * Reads and writes the servers table through an SqlDriver. Reads return Query objects that re-run
 * when a table they listen on is announced as changed. Every write runs one statement through
 * driver.execute and then announces "servers" with notifyQueries, which re-runs both read queries.
 * readServer turns rows into Servers by reading columns by index, so the SELECT column lists, the
 * insert's bind indices and the constructor's parameter order must stay aligned, and adding a
 * column means changing all of them together.
 */
package llc.itdev.incy

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries of the servers table, in the form of the generated SubscriptionQueries. Every value is
 * bound as a parameter.
 */
public class ServerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Servers grouped by their subscription, in the subscriptions' orderIndex order (servers of no
   * stored subscription first), then by sortIndex. It also listens on subscriptions, so a new
   * subscription order re-runs it.
   */
  public fun getAllServers(): Query<Servers> = Query(-1_037_412_551,
      arrayOf("servers", "subscriptions"), driver, "Servers.sq", "getAllServers",
      """SELECT servers.id, servers.name, servers.address, servers.port, servers.protocol, servers.uuid, servers.password, servers.flow, servers.method, servers.encryption, servers.alterId, servers.network, servers.security, servers.headerType, servers.host, servers.path, servers.serviceName, servers.authority, servers.mode, servers.extra, servers.finalmask, servers.serverName, servers.fingerprint, servers.alpn, servers.pinSHA256, servers.echConfigList, servers.publicKey, servers.shortId, servers.spiderX, servers.obfs, servers.obfsPassword, servers.fragmentPackets, servers.fragmentLength, servers.fragmentInterval, servers.options, servers.rawJson, servers.upMbps, servers.downMbps, servers.subscriptionId, servers.subscriptionUrl, servers.latencyMs, servers.link, servers.sortIndex, servers.wgAddress, servers.wgReserved, servers.noises, servers.wgMtu, servers.allowInsecure, servers.createdAt, servers.updatedAt FROM servers ORDER BY COALESCE((SELECT MIN(subscriptions.orderIndex) FROM subscriptions WHERE subscriptions.url = servers.subscriptionUrl), -1) ASC, servers.subscriptionUrl ASC, servers.sortIndex ASC, servers.createdAt ASC""") { cursor ->
    readServer(cursor)
  }

  /**
   * Zero rows for an unknown id.
   */
  public fun getServerById(id: String): Query<Servers> = ServerByIdQuery(id) { cursor ->
    readServer(cursor)
  }

  /**
   * INSERT OR REPLACE: a row with the same id is rewritten with every column of [server].
   */
  public fun insertServer(server: Servers) {
    // 50 is the number of bound parameters and must match the 50 placeholders and the bind indices
    // 0 to 49. The only key is id, so a replace removes the old row and inserts this one.
    // createdAt and every other column come from [server], and the caller must carry the old
    // createdAt over to keep it.
    driver.execute(-1_390_087_745,
        """INSERT OR REPLACE INTO servers (id, name, address, port, protocol, uuid, password, flow, method, encryption, alterId, network, security, headerType, host, path, serviceName, authority, mode, extra, finalmask, serverName, fingerprint, alpn, pinSHA256, echConfigList, publicKey, shortId, spiderX, obfs, obfsPassword, fragmentPackets, fragmentLength, fragmentInterval, options, rawJson, upMbps, downMbps, subscriptionId, subscriptionUrl, latencyMs, link, sortIndex, wgAddress, wgReserved, noises, wgMtu, allowInsecure, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        50) {
      // Bind index n fills the n-th placeholder, counted from 0, so each index must match the
      // column at the same place in the INSERT list.
      bindString(0, server.id)
      bindString(1, server.name)
      bindString(2, server.address)
      bindLong(3, server.port)
      bindString(4, server.protocol)
      bindString(5, server.uuid)
      bindString(6, server.password)
      bindString(7, server.flow)
      bindString(8, server.method)
      bindString(9, server.encryption)
      bindLong(10, server.alterId)
      bindString(11, server.network)
      bindString(12, server.security)
      bindString(13, server.headerType)
      bindString(14, server.host)
      bindString(15, server.path)
      bindString(16, server.serviceName)
      bindString(17, server.authority)
      bindString(18, server.mode)
      bindString(19, server.extra)
      bindString(20, server.finalmask)
      bindString(21, server.serverName)
      bindString(22, server.fingerprint)
      bindString(23, server.alpn)
      bindString(24, server.pinSHA256)
      bindString(25, server.echConfigList)
      bindString(26, server.publicKey)
      bindString(27, server.shortId)
      bindString(28, server.spiderX)
      bindString(29, server.obfs)
      bindString(30, server.obfsPassword)
      bindString(31, server.fragmentPackets)
      bindString(32, server.fragmentLength)
      bindString(33, server.fragmentInterval)
      bindString(34, server.options)
      bindString(35, server.rawJson)
      bindLong(36, server.upMbps)
      bindLong(37, server.downMbps)
      bindString(38, server.subscriptionId)
      bindString(39, server.subscriptionUrl)
      bindLong(40, server.latencyMs)
      bindString(41, server.link)
      bindLong(42, server.sortIndex)
      bindString(43, server.wgAddress)
      bindString(44, server.wgReserved)
      bindString(45, server.noises)
      bindLong(46, server.wgMtu)
      bindLong(47, server.allowInsecure)
      bindLong(48, server.createdAt)
      bindLong(49, server.updatedAt)
    }
    // Takes the same identifier as the execute above. Inside a transaction, TransacterImpl holds
    // the notification until the transaction ends; outside one, listeners on "servers" run at
    // once.
    notifyQueries(-1_390_087_745) { emit ->
      emit("servers")
    }
  }

  /**
   * A null latency marks the server as not measured.
   */
  public fun updateLatency(
    latencyMs: Long?,
    updatedAt: Long,
    id: String,
  ) {
    driver.execute(1_310_462_907, """UPDATE servers SET latencyMs = ?, updatedAt = ? WHERE id = ?""",
        3) {
      // bindLong takes a nullable Long, so a null latency is stored as SQL NULL.
      bindLong(0, latencyMs)
      // The timestamp comes from the caller, and nothing here reads a clock.
      bindLong(1, updatedAt)
      bindString(2, id)
    }
    notifyQueries(1_310_462_907) { emit ->
      emit("servers")
    }
  }

  /**
   * name is NOT NULL in the table, and the non-null String parameter keeps null out.
   */
  public fun updateName(
    name: String,
    updatedAt: Long,
    id: String,
  ) {
    // An id with no row updates nothing and raises no error, and the notification below is sent
    // either way.
    driver.execute(-2_066_315_118, """UPDATE servers SET name = ?, updatedAt = ? WHERE id = ?""", 3) {
      bindString(0, name)
      bindLong(1, updatedAt)
      bindString(2, id)
    }
    notifyQueries(-2_066_315_118) { emit ->
      emit("servers")
    }
  }

  public fun deleteServer(id: String) {
    // Deleting an unknown id is not an error, and listeners are still notified.
    driver.execute(587_250_634, """DELETE FROM servers WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(587_250_634) { emit ->
      emit("servers")
    }
  }

  /**
   * Matching on subscriptionUrl is exact; servers of no subscription (null) are never matched.
   */
  public fun deleteServersBySubscriptionUrl(subscriptionUrl: String) {
    // This statement does not touch the subscriptions table.
    driver.execute(-743_901_226, """DELETE FROM servers WHERE subscriptionUrl = ?""", 1) {
      bindString(0, subscriptionUrl)
    }
    // getAllServers also listens on subscriptions, but announcing only servers is enough to re-run
    // it.
    notifyQueries(-743_901_226) { emit ->
      emit("servers")
    }
  }

  // Reads the columns in the order of the SELECT lists above, which is the order of Servers' fields.
  private fun readServer(cursor: SqlCursor): Servers = SubscriptionArgsFactoryG(
    cursor.getString(0)!!,
    cursor.getString(1)!!,
    cursor.getString(2)!!,
    cursor.getLong(3)!!,
    cursor.getString(4)!!,
    cursor.getString(5)!!,
    cursor.getString(6),
    cursor.getString(7),
    cursor.getString(8),
    cursor.getString(9)!!,
    cursor.getLong(10),
    cursor.getString(11)!!,
    cursor.getString(12)!!,
    cursor.getString(13),
    cursor.getString(14),
    cursor.getString(15),
    cursor.getString(16),
    cursor.getString(17),
    cursor.getString(18),
    cursor.getString(19),
    cursor.getString(20),
    cursor.getString(21),
    cursor.getString(22),
    cursor.getString(23),
    cursor.getString(24),
    cursor.getString(25),
    cursor.getString(26),
    cursor.getString(27),
    cursor.getString(28),
    cursor.getString(29),
    cursor.getString(30),
    cursor.getString(31),
    cursor.getString(32),
    cursor.getString(33),
    cursor.getString(34),
    cursor.getString(35),
    cursor.getLong(36),
    cursor.getLong(37),
    cursor.getString(38),
    cursor.getString(39),
    cursor.getLong(40),
    cursor.getString(41),
    cursor.getLong(42)!!,
    cursor.getString(43),
    cursor.getString(44),
    cursor.getString(45),
    cursor.getLong(46),
    cursor.getLong(47),
    cursor.getLong(48)!!,
    cursor.getLong(49)!!
  )

  /**
   * An inner class, so the statement and the listeners can use the outer class's driver.
   */
  private inner class ServerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Listens only on servers, so unlike getAllServers it is not re-run by a change announced on
    // subscriptions.
    override fun addListener(listener: Listener) {
      driver.addListener("servers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("servers", listener = listener)
    }

    // The SELECT runs anew on each execute. The driver passes the cursor to [mapper], which
    // getServerById sets to readServer, and the id is the only parameter.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_902_644_019,
        """SELECT servers.id, servers.name, servers.address, servers.port, servers.protocol, servers.uuid, servers.password, servers.flow, servers.method, servers.encryption, servers.alterId, servers.network, servers.security, servers.headerType, servers.host, servers.path, servers.serviceName, servers.authority, servers.mode, servers.extra, servers.finalmask, servers.serverName, servers.fingerprint, servers.alpn, servers.pinSHA256, servers.echConfigList, servers.publicKey, servers.shortId, servers.spiderX, servers.obfs, servers.obfsPassword, servers.fragmentPackets, servers.fragmentLength, servers.fragmentInterval, servers.options, servers.rawJson, servers.upMbps, servers.downMbps, servers.subscriptionId, servers.subscriptionUrl, servers.latencyMs, servers.link, servers.sortIndex, servers.wgAddress, servers.wgReserved, servers.noises, servers.wgMtu, servers.allowInsecure, servers.createdAt, servers.updatedAt FROM servers WHERE id = ?""",
        mapper, 1) {
      // The id fixed when the query was built is bound each time, so a re-run after a change looks
      // up the same server.
      bindString(0, id)
    }

    // Names the query by its file and label, in the same form that getAllServers passes to Query.
    override fun toString(): String = "Servers.sq:getServerById"
  }
}
