/*
 * Holds one subscription record as an immutable value of 21 properties, each fixed at
 * construction. Nullable properties may be absent, while id, name, url, isEnabled, serversCount,
 * createdAt and orderIndex must always be given. Being a data class, it gets generated equality,
 * hashing, copy and component functions, while toString is written out explicitly.
 */
package llc.itdev.incy

/**
 * Equality and hashCode cover all 21 constructor properties, so two records that differ only in
 * orderIndex, say 0 versus 1, are unequal. Use copy to change one field and keep the rest.
 */
public data class Subscriptions(
    public val id: String,
    public val name: String,
    public val customName: String?,
    public val profileName: String?,
    public val routingProfileName: String?,
    public val url: String,
    public val hwid: String?,
    public val isEnabled: Long,
    public val lastUpdated: Long?,
    public val updateInterval: Long?,
    public val serversCount: Long,
    public val supportURL: String?,
    public val webPageURL: String?,
    public val announceURL: String?,
    public val announce: String?,
    public val userInfoUpload: Long?,
    public val userInfoDownload: Long?,
    public val userInfoTotal: Long?,
    public val userInfoExpire: Long?,
    public val createdAt: Long,
    public val orderIndex: Long
) {
    /**
     * Lists every field, url and hwid included.
     */
    override fun toString(): String =
        "Subscriptions(id=$id, name=$name, customName=$customName, profileName=$profileName" +
            ", routingProfileName=$routingProfileName, url=$url, hwid=$hwid, isEnabled=$isEnabled, lastUpdated=$lastUpdated" +
            ", updateInterval=$updateInterval, serversCount=$serversCount, supportURL=$supportURL, webPageURL=$webPageURL" +
            ", announceURL=$announceURL, announce=$announce, userInfoUpload=$userInfoUpload, userInfoDownload=$userInfoDownload" +
            ", userInfoTotal=$userInfoTotal, userInfoExpire=$userInfoExpire, createdAt=$createdAt, orderIndex=$orderIndex)"
}
