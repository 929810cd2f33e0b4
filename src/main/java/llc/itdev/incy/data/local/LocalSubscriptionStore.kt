/*
 * Stores Subscription objects as rows of the subscriptions table, converting each way with toRow
 * and toSubscription. The two observe methods re-emit the mapped list whenever the table changes,
 * and the suspend methods run on Dispatchers.IO. Lookups, order changes and deletes by URL first
 * scan all rows for the first matching url, then act on that row's id.
 */
package llc.itdev.incy.data.local

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import llc.itdev.incy.Subscriptions
import llc.itdev.incy.domain.model.Subscription
import llc.itdev.incy.domain.model.SubscriptionUserInfo

/**
 * Subscriptions kept in the subscriptions table. A subscription is found by its URL; premiumConfig
 * and lastSync are not stored.
 */
class LocalSubscriptionStore(database: IncyDatabase) {

    private val queries = database.subscriptionQueries

    /** All subscriptions, by orderIndex. */
    fun observeSubscriptions(): Flow<List<Subscription>> =
        queries.getAllSubscriptions().asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toSubscription() } }

    /** The enabled subscriptions, by orderIndex. */
    fun observeEnabledSubscriptions(): Flow<List<Subscription>> =
        queries.getEnabledSubscriptions().asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toSubscription() } }

    /** Inserts the subscription, or replaces the stored one with the same id. */
    suspend fun upsert(subscription: Subscription) = withContext(Dispatchers.IO) {
        queries.insertSubscription(subscription.toRow())
    }

    suspend fun findByUrl(url: String): Subscription? = withContext(Dispatchers.IO) {
        findRow(url)?.toSubscription()
    }

    suspend fun existsByUrl(url: String): Boolean = withContext(Dispatchers.IO) {
        // Runs the existence query directly instead of using findRow, so no rows are loaded;
        // executeAsOne expects exactly one result row.
        queries.existsByUrl(url).executeAsOne()
    }

    /** One past the largest stored orderIndex; 0 when there is none. */
    suspend fun nextOrderIndex(): Int = withContext(Dispatchers.IO) {
        queries.getNextOrderIndex().executeAsOne().toInt()
    }

    suspend fun updateOrderIndex(url: String, index: Int) = withContext(Dispatchers.IO) {
        // A URL with no row does nothing. The trailing Unit makes the block return Unit whatever
        // the let yields.
        findRow(url)?.let { queries.updateOrderIndex(index.toLong(), it.id) }
        Unit
    }

    suspend fun deleteByUrl(url: String) = withContext(Dispatchers.IO) {
        // Same rule as updateOrderIndex: nothing happens for an unknown URL, and only the first
        // row with this URL is deleted.
        findRow(url)?.let { queries.deleteSubscription(it.id) }
        Unit
    }

    /**
     * Reads the whole table and scans it in the query's order, so with duplicate URLs the first
     * row listed wins.
     */
    private fun findRow(url: String): Subscriptions? =
        queries.getAllSubscriptions().executeAsList().firstOrNull { it.url == url }
}

/**
 * isEnabled is stored as a Long flag, and any nonzero value reads as true.
 */
private fun Subscriptions.toSubscription(): Subscription = Subscription(
    id = id,
    name = name,
    customName = customName,
    profileName = profileName,
    routingProfileName = routingProfileName,
    url = url,
    hwid = hwid,
    isEnabled = isEnabled != 0L,
    lastUpdated = lastUpdated,
    updateInterval = updateInterval,
    serversCount = serversCount.toInt(),
    // The four userInfo columns are all null when the subscription has no traffic info.
    userInfo = if (userInfoUpload == null && userInfoDownload == null && userInfoTotal == null && userInfoExpire == null) {
        null
    } else {
        // A row with any of the four set gets an info object whose missing counters read 0 and
        // whose expire stays null. For example, download 100 with the rest null gives upload 0,
        // download 100, total 0 and expire null.
        SubscriptionUserInfo(
            upload = userInfoUpload ?: 0,
            download = userInfoDownload ?: 0,
            total = userInfoTotal ?: 0,
            expire = userInfoExpire,
        )
    },
    supportURL = supportURL,
    webPageURL = webPageURL,
    announceURL = announceURL,
    announce = announce,
    createdAt = createdAt,
    orderIndex = orderIndex.toInt(),
)

/**
 * A null userInfo writes all four columns as null, which toSubscription reads back as null. A
 * userInfo with zero counters and no expire reads back as an object, not null.
 */
private fun Subscription.toRow(): Subscriptions = Subscriptions(
    id = id,
    name = name,
    customName = customName,
    profileName = profileName,
    routingProfileName = routingProfileName,
    url = url,
    hwid = hwid,
    isEnabled = if (isEnabled) 1L else 0L,
    lastUpdated = lastUpdated,
    updateInterval = updateInterval,
    serversCount = serversCount.toLong(),
    supportURL = supportURL,
    webPageURL = webPageURL,
    announceURL = announceURL,
    announce = announce,
    userInfoUpload = userInfo?.upload,
    userInfoDownload = userInfo?.download,
    userInfoTotal = userInfo?.total,
    userInfoExpire = userInfo?.expire,
    createdAt = createdAt,
    orderIndex = orderIndex.toLong(),
)
