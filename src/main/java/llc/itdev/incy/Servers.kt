package llc.itdev.incy

/**
 * One row of the servers table, in column order (SubscriptionArgsFactory* build it from the 50
 * values of a row). Booleans are stored as 0/1; [alpn] is comma-separated, [noises] and [options]
 * are JSON text.
 */
public data class Servers(
    public val id: String,
    public val name: String,
    public val address: String,
    public val port: Long,
    public val protocol: String,
    public val uuid: String,
    public val password: String?,
    public val flow: String?,
    public val method: String?,
    public val encryption: String,
    public val alterId: Long?,
    public val network: String,
    public val security: String,
    public val headerType: String?,
    public val host: String?,
    public val path: String?,
    public val serviceName: String?,
    public val authority: String?,
    public val mode: String?,
    public val extra: String?,
    public val finalmask: String?,
    public val serverName: String?,
    public val fingerprint: String?,
    public val alpn: String?,
    public val pinSHA256: String?,
    public val echConfigList: String?,
    public val publicKey: String?,
    public val shortId: String?,
    public val spiderX: String?,
    public val obfs: String?,
    public val obfsPassword: String?,
    public val fragmentPackets: String?,
    public val fragmentLength: String?,
    public val fragmentInterval: String?,
    /** The less common transport and TLS fields (seed, quic*, kcp*, ...) as one JSON object. */
    public val options: String?,
    public val rawJson: String?,
    public val upMbps: Long?,
    public val downMbps: Long?,
    public val subscriptionId: String?,
    public val subscriptionUrl: String?,
    public val latencyMs: Long?,
    /** The share link; null for a config given as JSON. */
    public val link: String?,
    public val sortIndex: Long,
    public val wgAddress: String?,
    public val wgReserved: String?,
    public val noises: String?,
    public val wgMtu: Long?,
    public val allowInsecure: Long?,
    public val createdAt: Long,
    public val updatedAt: Long
)
