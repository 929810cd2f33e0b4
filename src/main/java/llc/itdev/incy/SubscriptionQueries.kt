/*
 * Reads and writes rows of the subscriptions table through a SqlDriver, turning each selected row
 * into a Subscriptions value by column position. Read methods return Query objects keyed to the
 * "subscriptions" table. The two parameterised reads use private inner Query subclasses that
 * register driver listeners under that key and bind their argument only when executed. Each write
 * runs one statement and then calls notifyQueries with the same key, so listening queries re-run
 * after inserts, deletes and reorders. Both list queries sort by orderIndex ascending and break
 * ties with the newest createdAt first.
 */
package llc.itdev.incy

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl so that notifyQueries comes from the base class; the driver passed in
 * runs every statement below.
 */
@StabilityInferred(parameters = 0)
public class SubscriptionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Mapper positions 0 to 20 must match the SELECT column order exactly. The !! calls assume that
   * id, name, url, isEnabled, serversCount, createdAt and orderIndex are never null, and a null
   * read there throws. An empty table yields an empty result.
   */
  public fun getAllSubscriptions(): Query<Subscriptions> = Query(-1_552_820_713,
      arrayOf("subscriptions"), driver, "Subscriptions.sq", "getAllSubscriptions",
      """SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex FROM subscriptions ORDER BY orderIndex ASC, createdAt DESC""") { cursor ->
    Subscriptions(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!
    )
  }

  /**
   * Uses the same row mapping as getAllSubscriptions but keeps only rows whose isEnabled is stored
   * as 1, so 0 or any other integer is left out.
   */
  public fun getEnabledSubscriptions(): Query<Subscriptions> = Query(1_056_700_279,
      arrayOf("subscriptions"), driver, "Subscriptions.sq", "getEnabledSubscriptions",
      """SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex FROM subscriptions WHERE isEnabled = 1 ORDER BY orderIndex ASC, createdAt DESC""") { cursor ->
    Subscriptions(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!
    )
  }

  /**
   * Delegates to SubscriptionByIdQuery so the id is bound at execution time; an unknown id yields
   * no row.
   */
  public fun getSubscriptionById(id: String): Query<Subscriptions> = SubscriptionByIdQuery(id) { cursor ->
    Subscriptions(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getLong(17),
      cursor.getLong(18),
      cursor.getLong(19)!!,
      cursor.getLong(20)!!
    )
  }

  /**
   * COUNT(*) > 0 always produces exactly one row holding 0 or 1, so getBoolean(0) always has a
   * value to read.
   */
  public fun existsByUrl(url: String): Query<Boolean> = ExistsByUrlQuery(url) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Returns one more than the largest orderIndex. On an empty table MAX gives NULL, COALESCE turns
   * it into -1, and the result is 0. With indexes 0, 1 and 4 the result is 5, so gaps are not
   * reused.
   */
  public fun getNextOrderIndex(): Query<Long> = Query(725_579_065, arrayOf("subscriptions"),
      driver, "Subscriptions.sq", "getNextOrderIndex",
      "SELECT COALESCE(MAX(orderIndex), -1) + 1 FROM subscriptions") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertSubscription(subscription: Subscriptions) {
    // With OR REPLACE, a row that breaks a uniqueness constraint replaces the existing row instead
    // of failing, so this call also serves as an update.
    driver.execute(2_040_232_234,
        """INSERT OR REPLACE INTO subscriptions (id, name, customName, profileName, routingProfileName, url, hwid, isEnabled, lastUpdated, updateInterval, serversCount, supportURL, webPageURL, announceURL, announce, userInfoUpload, userInfoDownload, userInfoTotal, userInfoExpire, createdAt, orderIndex) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        21) {
      // Bind indexes are zero-based and follow the column list; a nullable field that is null
      // binds as SQL NULL.
      bindString(0, subscription.id)
      bindString(1, subscription.name)
      bindString(2, subscription.customName)
      bindString(3, subscription.profileName)
      bindString(4, subscription.routingProfileName)
      bindString(5, subscription.url)
      bindString(6, subscription.hwid)
      bindLong(7, subscription.isEnabled)
      bindLong(8, subscription.lastUpdated)
      bindLong(9, subscription.updateInterval)
      bindLong(10, subscription.serversCount)
      bindString(11, subscription.supportURL)
      bindString(12, subscription.webPageURL)
      bindString(13, subscription.announceURL)
      bindString(14, subscription.announce)
      bindLong(15, subscription.userInfoUpload)
      bindLong(16, subscription.userInfoDownload)
      bindLong(17, subscription.userInfoTotal)
      bindLong(18, subscription.userInfoExpire)
      bindLong(19, subscription.createdAt)
      bindLong(20, subscription.orderIndex)
    }
    // Runs after the statement so listening queries re-read only once the row is written.
    notifyQueries(2_040_232_234) { emit ->
      emit("subscriptions")
    }
  }

  public fun deleteSubscription(id: String) {
    // Deleting an id that is not present changes no rows but still sends the notification below.
    driver.execute(1_198_277_390, """DELETE FROM subscriptions WHERE id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(1_198_277_390) { emit ->
      emit("subscriptions")
    }
  }

  public fun updateOrderIndex(orderIndex: Long, id: String) {
    // Arguments bind in placeholder order: the new orderIndex first, then the id in the WHERE
    // clause. An unknown id updates nothing.
    driver.execute(1_720_972_161, """UPDATE subscriptions SET orderIndex = ? WHERE id = ?""", 2) {
      bindLong(0, orderIndex)
      bindString(1, id)
    }
    notifyQueries(1_720_972_161) { emit ->
      emit("subscriptions")
    }
  }

  /**
   * An inner class so it can reach the outer driver. Its listeners use the same table key that the
   * write methods emit, which is how a write triggers a re-query.
   */
  private inner class SubscriptionByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    /**
     * Receives a mapper that already wraps the row mapper. The last argument, 1, is the parameter
     * count and must match the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(875_641_297,
        """SELECT subscriptions.id, subscriptions.name, subscriptions.customName, subscriptions.profileName, subscriptions.routingProfileName, subscriptions.url, subscriptions.hwid, subscriptions.isEnabled, subscriptions.lastUpdated, subscriptions.updateInterval, subscriptions.serversCount, subscriptions.supportURL, subscriptions.webPageURL, subscriptions.announceURL, subscriptions.announce, subscriptions.userInfoUpload, subscriptions.userInfoDownload, subscriptions.userInfoTotal, subscriptions.userInfoExpire, subscriptions.createdAt, subscriptions.orderIndex FROM subscriptions WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Gives a label naming the source file and query.
     */
    override fun toString(): String = "Subscriptions.sq:getSubscriptionById"
  }

  /**
   * Follows the same listener and execute pattern as SubscriptionByIdQuery, but binds the url
   * instead of the id.
   */
  private inner class ExistsByUrlQuery<out T : Any>(
    public val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("subscriptions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("subscriptions", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_880_870_504, """SELECT COUNT(*) > 0 FROM subscriptions WHERE url = ?""",
        mapper, 1) {
      bindString(0, url)
    }

    override fun toString(): String = "Subscriptions.sq:existsByUrl"
  }
}
