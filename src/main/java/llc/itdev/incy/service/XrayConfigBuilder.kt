/*
 * Turns the app's models into Xray JSON configs, and rewrites configs that arrive as raw JSON.
 * buildConfig assembles a full config from one VLESSConfig, an optional RoutingProfile and the app
 * settings. It calls buildOutbound, which dispatches to one settings builder per protocol and to
 * buildStreamSettings for transport, TLS and REALITY. patchCustomConfig forces local listening,
 * inbound auth, the stats API and interface binding onto a user's JSON, and returns the input
 * unchanged on any failure. buildProxyConfigs and buildSingleProxyConfig cut a multi-outbound JSON
 * down to configs with one proxy outbound each, and tags such as proxy, direct, block, dns-out,
 * fragment and api tie outbounds, routing rules and dialerProxy together.
 */
package llc.itdev.incy.service

import llc.itdev.incy.util.UrlCipher
import llc.itdev.incy.domain.model.DNSType
import llc.itdev.incy.domain.model.DomainStrategy
import llc.itdev.incy.domain.model.ProxyProtocol
import llc.itdev.incy.domain.model.RouteOrder
import llc.itdev.incy.domain.model.RoutingProfile
import llc.itdev.incy.domain.model.SubscriptionConfig
import llc.itdev.incy.domain.model.VLESSConfig
import llc.itdev.incy.domain.model.VpnSettings
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Holds no state: every function builds new JSON from its arguments, or from JSON it parses
 * itself, so calls can run in any order.
 */
object XrayConfigBuilder {

    /**
     * Fills log, inbounds, outbounds, stats, api, routing, dns and policy into one JSONObject. A
     * null profile gives no profile routing rules, AsIs domain strategy, and a DNS section built
     * only from the app's remote and domestic servers. A null settings skips the middle step of
     * each fragment fallback.
     */
    fun buildConfig(
        config: VLESSConfig,
        profile: RoutingProfile?,
        appSettings: VpnSettings,
        settings: SubscriptionConfig.PremiumSettings?
    ): String {
        val root = JSONObject()

        // Only loglevel is written when logFilePath is null. With a path, errors always go to it,
        // and access logging goes there only for debug or info; any other level, such as warning,
        // sets access to none.
        val log = JSONObject().apply {
            put("loglevel", appSettings.logLevel)
            appSettings.logFilePath?.let { logPath ->
                put("error", logPath)
                if (appSettings.logLevel == "debug" || appSettings.logLevel == "info") {
                    put("access", logPath)
                } else {
                    put("access", "none")
                }
            }
        }
        root.put("log", log)

        // Password auth needs the switch on and both username and password non-empty. If either is
        // null or empty, the inbound falls back to noauth even when socks5AuthEnabled is true.
        val authEnabled = appSettings.socks5AuthEnabled &&
                !appSettings.socks5Username.isNullOrEmpty() &&
                !appSettings.socks5Password.isNullOrEmpty()

        val inbounds = JSONArray()
        val inbound = JSONObject().apply {
            put("tag", "mixed-in")
            put("port", 10808)
            put("listen", "127.0.0.1")
            put("protocol", "mixed")
            val inboundSettings = JSONObject().apply {
                if (authEnabled) {
                    put("auth", "password")
                    val accounts = JSONArray()
                    val acc = JSONObject().apply {
                        put("user", appSettings.socks5Username)
                        put("pass", appSettings.socks5Password)
                    }
                    accounts.put(acc)
                    put("accounts", accounts)
                } else {
                    put("auth", "noauth")
                }
                // UDP is the inverse of socks5BlockUdp, so blocking UDP writes udp false.
                put("udp", !appSettings.socks5BlockUdp)
            }
            put("settings", inboundSettings)
            // enabled follows enableSniffing. routeOnly true means sniffed domains are used only
            // to pick a route, while the connection keeps its original destination.
            val sniffingObj = JSONObject().apply {
                put("enabled", appSettings.enableSniffing)
                val destOverride = JSONArray()
                destOverride.put("quic")
                destOverride.put("tls")
                destOverride.put("http")
                destOverride.put("fakedns")
                put("destOverride", destOverride)
                put("metadataOnly", false)
                put("routeOnly", true)
            }
            put("sniffing", sniffingObj)
        }
        inbounds.put(inbound)
        root.put("inbounds", inbounds)

        val outbounds = JSONArray()

        // True only when per-app proxying is on, has at least one app and runs in proxy mode. Xray
        // sends traffic that matches no rule to the first outbound, so in that case direct is
        // placed first and only the listed processes reach proxy, through the process rule below.
        val isDirectDefault = appSettings.perAppProxyEnabled && 
                           appSettings.perAppProxyApps.isNotEmpty() && 
                           appSettings.perAppProxyMode == "proxy"

        // Both branches add the same two outbounds, proxy and direct, and differ only in their
        // order. block and dns-out always follow them, then fragment when it is enabled.
        if (isDirectDefault) {
            val directFirst = JSONObject().apply {
                put("tag", "direct")
                put("protocol", "freedom")
                put("settings", JSONObject())

                // Bind to the physical interface / soMark
                val sockopt = buildSockoptSettings(appSettings)
                if (sockopt != null) {
                    put("streamSettings", JSONObject().apply { put("sockopt", sockopt) })
                }
            }
            outbounds.put(directFirst)

            outbounds.put(buildOutbound(config, appSettings))
        } else {
            outbounds.put(buildOutbound(config, appSettings))

            val direct = JSONObject().apply {
                put("tag", "direct")
                put("protocol", "freedom")
                put("settings", JSONObject())

                // Bind to the physical interface / soMark
                buildSockoptSettings(appSettings)?.let { sockopt ->
                    put("streamSettings", JSONObject().apply { put("sockopt", sockopt) })
                }
            }
            outbounds.put(direct)
        }

        // Blackhole target for the block tag, used by profile block rules and the multicast rule.
        val block = JSONObject().apply {
            put("tag", "block")
            put("protocol", "blackhole")
            put("settings", JSONObject())
        }
        outbounds.put(block)

        // Target of the port 53 rule. It gets the same interface or mark binding as direct, so DNS
        // queries leave through the bound interface when one is set.
        val dnsOutbound = JSONObject().apply {
            put("tag", "dns-out")
            put("protocol", "dns")

            // Bind to the physical interface / soMark
            buildSockoptSettings(appSettings)?.let { sockopt ->
                put("streamSettings", JSONObject().apply { put("sockopt", sockopt) })
            }
        }
        outbounds.put(dnsOutbound)

        // Whenever buildStreamSettings points dialerProxy at fragment, this block adds the
        // matching outbound. Both test useFragmentation and tls or reality security, and
        // buildStreamSettings runs only for VLESS, VMess and Trojan, none of which the list below
        // excludes.
        if (appSettings.useFragmentation) {
            val security = config.security
            val isTlsOrReality = security == "tls" || security == "reality"
            
            // No fragment outbound for these protocols
            val noFragmentProtocol = config.protocol in listOf(
                ProxyProtocol.HYSTERIA2, ProxyProtocol.SOCKS,
                ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD
            )

            if (isTlsOrReality && !noFragmentProtocol) {
                val fragmentOutbound = JSONObject().apply {
                    put("tag", "fragment")
                    put("protocol", "freedom")

                    val fragmentSettings = JSONObject()
                    val fragmentParams = JSONObject().apply {
                        // Each fragment value comes from the server config, then the premium
                        // settings, then the app settings, skipping nulls and empty strings. For
                        // example, an empty config value with premium packets set uses the premium
                        // value; if both are empty, the app value is used even when it is empty
                        // too.
                        val packets = config.fragmentPackets?.takeIf { it.isNotEmpty() }
                            ?: settings?.fragmentPackets?.takeIf { it.isNotEmpty() }
                            ?: appSettings.fragmentPackets
                        put("packets", packets)

                        val length = config.fragmentLength?.takeIf { it.isNotEmpty() }
                            ?: settings?.fragmentLength?.takeIf { it.isNotEmpty() }
                            ?: appSettings.fragmentLength
                        put("length", length)
                        
                        val interval = config.fragmentInterval?.takeIf { it.isNotEmpty() }
                            ?: settings?.fragmentInterval?.takeIf { it.isNotEmpty() }
                            ?: appSettings.fragmentInterval
                        put("interval", interval)
                    }
                    fragmentSettings.put("fragment", fragmentParams)

                    // Noises are written when the server config carries any, or when the app's
                    // useNoises switch is on.
                    val internalNoises = config.noises
                    val useNoises = (internalNoises != null && internalNoises.isNotEmpty()) || appSettings.useNoises
                    if (useNoises) {
                        val noisesArray = JSONArray()

                        // Server noises replace the app noise entirely. The app's single type,
                        // packet and delay entry is used only when the config has none.
                        if (!internalNoises.isNullOrEmpty()) {
                            for (noise in internalNoises) {
                                val noiseObj = JSONObject().apply {
                                    put("type", noise.type)
                                    put("packet", noise.packet)
                                    // A server noise omits delay when it is empty, while the app
                                    // noise always writes its delay.
                                    if (noise.delay.isNotEmpty()) put("delay", noise.delay)
                                }
                                noisesArray.put(noiseObj)
                            }
                        } else {
                            val noiseObj = JSONObject().apply {
                                put("type", appSettings.noiseType)
                                put("packet", appSettings.noisePacket)
                                put("delay", appSettings.noiseDelay)
                            }
                            noisesArray.put(noiseObj)
                        }

                        fragmentSettings.put("noises", noisesArray)
                    }

                    put("settings", fragmentSettings)

                    // Sockopt for physical interface binding
                    if (appSettings.outboundInterface != null || appSettings.soMark > 0) {
                        val sockopt = JSONObject()
                        appSettings.outboundInterface?.let { sockopt.put("interface", it) }
                        if (appSettings.soMark > 0) {
                            sockopt.put("mark", appSettings.soMark)
                        }
                        put("streamSettings", JSONObject().apply { put("sockopt", sockopt) })
                    }
                }
                outbounds.put(fragmentOutbound)
            }
        }

        root.put("outbounds", outbounds)

        // The empty stats object, together with the api section and the system stats flags in
        // policy, lets StatsService report traffic counters.
        root.put("stats", JSONObject())

        val apiConfig = JSONObject().apply {
            put("tag", "api")
            val services = JSONArray()
            services.put("StatsService")
            put("services", services)
        }
        root.put("api", apiConfig)

        val apiInbound = JSONObject().apply {
            put("tag", "api-in")
            put("port", 10813)
            put("listen", "127.0.0.1")
            put("protocol", "dokodemo-door")
            put("settings", JSONObject().apply {
                put("address", "127.0.0.1")
            })
        }
        // inbounds was already put into root, but org.json keeps the same array object, so
        // appending here still shows up in the output.
        inbounds.put(apiInbound)

        // When false, filterGeoEntries drops every geosite: and geoip: entry from rules, DNS
        // domain lists and hosts.
        val geoAvailable = appSettings.geoFilesAvailable

        val routing = JSONObject()
        // Maps the profile's strategy to Xray's spelling. Both a null profile and a null strategy
        // give AsIs.
        val domainStrategy = profile?.let {
            when (it.domainStrategy) {
                DomainStrategy.AS_IS -> "AsIs"
                DomainStrategy.IP_IF_NON_MATCH -> "IPIfNonMatch"
                DomainStrategy.IP_ON_DEMAND -> "IPOnDemand"
                null -> "AsIs"
            }
        } ?: "AsIs"  // Default when profile is null
        routing.put("domainStrategy", domainStrategy)

        val rules = JSONArray()

        // Xray checks rules in order and stops at the first match, so the api rule goes first to
        // keep stats traffic from reaching any other outbound.
        val apiRule = JSONObject().apply {
            val inboundTags = JSONArray()
            inboundTags.put("api-in")
            put("inboundTag", inboundTags)
            put("outboundTag", "api")
        }
        rules.put(apiRule)

        // Process rules come right after the api rule, so they take priority over every profile
        // domain and IP rule.
        if (appSettings.perAppProxyEnabled && appSettings.perAppProxyApps.isNotEmpty()) {
            // Reduces each path to a bare file name without a .exe or .EXE suffix: a Windows path
            // ending in Tool.exe gives Tool, and /usr/bin/curl gives curl. Blank results are
            // dropped and duplicates kept once.
            val processNames = appSettings.perAppProxyApps.mapNotNull { path ->
                val cleaned = path.substringAfterLast("/").substringAfterLast("\\").trim()
                    .removeSuffix(".exe").removeSuffix(".EXE")
                if (cleaned.isNotBlank()) cleaned else null
            }.distinct()

            if (processNames.isNotEmpty()) {
                val mode = appSettings.perAppProxyMode

                // A mode other than bypass or proxy adds no process rule.
                if (mode == "bypass" || mode == "proxy") {
                    val processRule = JSONObject().apply {
                        put("type", "field")
                        // bypass sends the listed processes direct. proxy sends them to the proxy
                        // outbound, which pairs with the direct-first outbound order chosen above.
                        val outboundTag = if (mode == "bypass") "direct" else "proxy"
                        put("outboundTag", outboundTag)
                        val processArray = JSONArray()
                        processNames.forEach { name -> processArray.put(name) }
                        put("process", processArray)
                    }
                    rules.put(processRule)
                }
            }
        }

        if (profile != null) {
            // Sections are emitted in the order of the route order's tags, which decides which
            // list wins when the same domain or IP appears in more than one. Profiles without a
            // route order use BLOCK_PROXY_DIRECT.
            val routingOrder = profile.routeOrder ?: RouteOrder.BLOCK_PROXY_DIRECT
            val routingSections = routingOrder.tags

            for (sectionTag in routingSections) {
                // Only the tags direct, block and proxy have lists; any other tag is skipped.
                val (domains, ips) = when (sectionTag) {
                    "direct" -> profile.directDomains to profile.directIps
                    "block" -> profile.blockDomains to profile.blockIps
                    "proxy" -> profile.proxyDomains to profile.proxyIps
                    else -> continue
                }

                val cleanD = domains.filter { it.isNotBlank() }
                val cleanI = ips.filter { it.isNotBlank() }

                // Domains and IPs go into separate rules with the same tag. Xray requires every
                // condition in one rule to match, so a combined rule would only catch traffic that
                // matches both.
                if (cleanD.isNotEmpty()) {
                    // Geo filtering can empty the list, and then no rule is added for it.
                    val filteredDomains = filterGeoEntries(cleanD, geoAvailable)
                    if (filteredDomains.isNotEmpty()) {
                        val rule = JSONObject()
                        rule.put("outboundTag", sectionTag)
                        rule.put("domain", JSONArray(filteredDomains))
                        rules.put(rule)
                    }
                }

                if (cleanI.isNotEmpty()) {
                    val filteredIps = filterGeoEntries(cleanI, geoAvailable)
                    if (filteredIps.isNotEmpty()) {
                        val rule = JSONObject()
                        rule.put("outboundTag", sectionTag)
                        rule.put("ip", JSONArray(filteredIps))
                        rules.put(rule)
                    }
                }
            }

            // Adds rules for traffic to the profile's DNS server IPs on port 443: the primary goes
            // through proxy and the secondary goes direct. These come after the section rules, so
            // a section rule matching the same IP wins.
            val primaryDns = profile.primaryDns
            val secondaryDns = profile.secondaryDns

            if (primaryDns.isNotBlank()) {
                val dnsRuleProxy = JSONObject().apply {
                    put("ip", JSONArray().apply { put(primaryDns) })
                    put("port", "443")
                    put("outboundTag", "proxy")
                    put("type", "field")
                }
                rules.put(dnsRuleProxy)
            }

            if (secondaryDns.isNotBlank()) {
                val dnsRuleDirect = JSONObject().apply {
                    put("ip", JSONArray().apply { put(secondaryDns) })
                    put("port", "443")
                    put("outboundTag", "direct")
                    put("type", "field")
                }
                rules.put(dnsRuleDirect)
            }
        }

        val blockLocalRule = JSONObject().apply {
            put("type", "field")
            put("outboundTag", "block")
            val ips = JSONArray()
            ips.put("224.0.0.0/4")
            put("ip", ips)
        }
        rules.put(blockLocalRule)

        // Any connection on port 53 that no earlier rule matched goes to dns-out.
        val dnsRule = JSONObject().apply {
            put("type", "field")
            put("port", "53")
            put("outboundTag", "dns-out")
        }
        rules.put(dnsRule)

        // Excluded routes go direct only when no earlier rule has matched them, since they come
        // after the profile sections.
        if (appSettings.excludedRouteList.isNotEmpty()) {
            val excludeRule = JSONObject().apply {
                put("type", "field")
                put("outboundTag", "direct")
                val ips = JSONArray()
                for (ip in appSettings.excludedRouteList) {
                    ips.put(ip)
                }
                put("ip", ips)
            }
            rules.put(excludeRule)
        }

        // With a profile that does not bypass all, remaining TCP and UDP traffic goes direct.
        // Without this rule, or with no profile, unmatched traffic falls to the first outbound,
        // which is proxy unless isDirectDefault put direct first.
        if (profile != null && !profile.bypassAll) {
            val catchAllRule = JSONObject().apply {
                put("type", "field")
                put("network", "tcp,udp")
                put("outboundTag", "direct")
            }
            rules.put(catchAllRule)
        }
        
        routing.put("rules", rules)
        root.put("routing", routing)

        val dns = JSONObject().apply {
            // ipv6 gives UseIPv6 and auto gives UseIP; every other value, including unknown
            // strings, gives UseIPv4.
            val queryStrategy = when (appSettings.preferredIPType) {
                "ipv6" -> "UseIPv6"
                "auto" -> "UseIP"
                else -> "UseIPv4"
            }

            put("queryStrategy", queryStrategy)

            // Without a profile there are no hosts, only the remote and domestic DNS of the settings.
            if (profile == null) {
                val servers = JSONArray()
                servers.put(appSettings.remoteDNS.ifBlank { "1.1.1.1" })
                servers.put(appSettings.domesticDNS.ifBlank { "8.8.8.8" })
                put("servers", servers)
            } else {
                // Entries go in a set order: DNS IPs, DoH hostnames, blocked domains, then
                // profile.hosts. A later put replaces an earlier one for the same key, so a user
                // host entry overrides a block entry for the same domain.
                val hosts = JSONObject()

                // Each DNS IP is mapped to itself.
                if (profile.primaryDns.isNotBlank()) {
                    hosts.put(profile.primaryDns, profile.primaryDns)
                }
                if (profile.secondaryDns.isNotBlank()) {
                    hosts.put(profile.secondaryDns, profile.secondaryDns)
                }

                // For DoH, the URL's hostname is pinned to the primary IP, so reaching the
                // resolver needs no other lookup. A URL whose host is an IPv4 address, or that
                // cannot be parsed, yields no hostname and no entry.
                if (profile.primaryDnsType == DNSType.DOH && profile.primaryDns.isNotBlank()) {
                    val dohUrl = profile.primaryDohUrl.ifEmpty { "https://${profile.primaryDns}/dns-query" }
                    val hostname = extractHostname(dohUrl)
                    if (hostname != null) {
                        hosts.put(hostname, profile.primaryDns)
                    }
                }
                if (profile.secondaryDnsType == DNSType.DOH && profile.secondaryDns.isNotBlank()) {
                    val dohUrl = profile.secondaryDohUrl.ifEmpty { "https://${profile.secondaryDns}/dns-query" }
                    val hostname = extractHostname(dohUrl)
                    if (hostname != null) {
                        hosts.put(hostname, profile.secondaryDns)
                    }
                }

                // Block domains via hosts
                val localBlockDomains = profile.blockDomains.filter { it.isNotBlank() }
                val filteredLocalBlock = filterGeoEntries(localBlockDomains, geoAvailable)
                for (domain in filteredLocalBlock) {
                    hosts.put(domain, "127.0.0.1")
                }

                for ((domain, ip) in profile.hosts) {
                    hosts.put(domain, ip)
                }

                put("hosts", hosts)

                val primaryDnsServer = when (profile.primaryDnsType) {
                    DNSType.DOH -> {
                        if (profile.primaryDohUrl.isNotEmpty()) {
                            profile.primaryDohUrl
                        } else {
                            "https://${profile.primaryDns}/dns-query"
                        }
                    }
                    DNSType.DOT -> "tls://${profile.primaryDns}"
                    else -> profile.primaryDns.ifEmpty { "1.1.1.1" }
                }

                // Same as the primary but with no fallback: a plain type with an empty
                // secondaryDns gives an empty string. That value is only used below, after an
                // isNotBlank check.
                val secondaryDnsServer = when (profile.secondaryDnsType) {
                    DNSType.DOH -> {
                        if (profile.secondaryDohUrl.isNotEmpty()) {
                            profile.secondaryDohUrl
                        } else {
                            "https://${profile.secondaryDns}/dns-query"
                        }
                    }
                    DNSType.DOT -> "tls://${profile.secondaryDns}"
                    else -> profile.secondaryDns
                }
                
                val servers = JSONArray()

                // The plain primary server comes first and serves any domain that no domain-scoped
                // server claims.
                servers.put(primaryDnsServer)
                
                // Proxy domains are resolved by the primary server again, through an entry that
                // lists them under domains.
                val filteredProxyDomains = filterGeoEntries(profile.proxyDomains.filter { it.isNotBlank() }, geoAvailable)
                if (filteredProxyDomains.isNotEmpty()) {
                    val primaryServerWithDomains = JSONObject().apply {
                        put("address", primaryDnsServer)
                        put("domains", JSONArray(filteredProxyDomains))
                    }
                    servers.put(primaryServerWithDomains)
                }

                // The secondary server appears only as a domain-scoped entry for direct domains.
                // When no direct domains remain after filtering, it is not listed at all.
                if (profile.secondaryDns.isNotBlank()) {
                    val filteredDirectDomains = filterGeoEntries(profile.directDomains.filter { it.isNotBlank() }, geoAvailable)
                    if (filteredDirectDomains.isNotEmpty()) {
                        val secondaryServerWithDomains = JSONObject().apply {
                            put("address", secondaryDnsServer)
                            put("domains", JSONArray(filteredDirectDomains))
                        }
                        servers.put(secondaryServerWithDomains)
                    }
                }
                
                put("servers", servers)
            }
        }
        root.put("dns", dns)

        // connIdle is capped at 300 seconds: a setting of 600 gives 300, and 120 stays 120.
        val minConnIdle = minOf(appSettings.connectionIdleTimeout, 300)
        val policy = JSONObject().apply {
            val levels = JSONObject().apply {
                // Level 8 is the level set by every VLESS, VMess, Trojan and Shadowsocks user or
                // server entry built here, so these timeouts apply to those outbounds.
                val level8 = JSONObject().apply {
                    put("connIdle", minConnIdle)
                    put("downlinkOnly", 1)
                    put("handshake", 2)
                    put("uplinkOnly", 1)
                    put("bufferSize", 0)
                    put("statsUserDownlink", false)
                    put("statsUserUplink", false)
                    put("statsUserOnline", false)
                }
                put("8", level8)
            }
            put("levels", levels)

            // Turns on inbound and outbound traffic counters for StatsService.
            val system = JSONObject().apply {
                put("statsInboundDownlink", true)
                put("statsInboundUplink", true)
                put("statsOutboundDownlink", true)
                put("statsOutboundUplink", true)
            }
            put("system", system)
        }
        root.put("policy", policy)

        // Indented by two spaces per level; patchCustomConfig and the proxy-config builders return
        // compact JSON.
        return root.toString(2)
    }

    /**
     * Builds the outbound tagged proxy that the section, DNS and process rules point at. The
     * address goes through UrlCipher.decode once here, and every protocol builder and
     * buildStreamSettings receive only the decoded copy.
     */
    private fun buildOutbound(config: VLESSConfig, appSettings: VpnSettings): JSONObject {
        val decodedConfig = config.copy(
            address = UrlCipher.decode(config.address)
        )
        
        return JSONObject().apply {
            put("tag", "proxy")
            // The enum name is lowercased, so SHADOWSOCKS gives shadowsocks and HYSTERIA2 gives
            // hysteria2.
            put("protocol", decodedConfig.protocol.name.lowercase())

            // This when has no else branch and is used as a value, so it must cover every
            // ProxyProtocol value; a new value would not compile without a branch here.
            put("settings", when (decodedConfig.protocol) {
                ProxyProtocol.VLESS -> buildVlessOutbound(decodedConfig)
                ProxyProtocol.VMESS -> buildVmessOutbound(decodedConfig)
                ProxyProtocol.TROJAN -> buildTrojanOutbound(decodedConfig)
                ProxyProtocol.SHADOWSOCKS -> buildShadowsocksOutbound(decodedConfig)
                ProxyProtocol.HYSTERIA2 -> buildHysteria2Outbound(decodedConfig)
                ProxyProtocol.SOCKS -> buildSocksOutbound(decodedConfig)
                ProxyProtocol.HTTP -> buildHttpOutbound(decodedConfig)
                ProxyProtocol.WIREGUARD -> buildWireguardOutbound(decodedConfig)
            })

            val noStreamSettingsProtocols = listOf(
                ProxyProtocol.HYSTERIA2, ProxyProtocol.SHADOWSOCKS,
                ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD
            )
            // VLESS, VMess and Trojan get full transport and security settings. The other
            // protocols get only a sockopt when an interface or mark must be bound, and no
            // streamSettings otherwise.
            if (decodedConfig.protocol !in noStreamSettingsProtocols) {
                put("streamSettings", buildStreamSettings(decodedConfig, appSettings))
            } else if (appSettings.outboundInterface != null || appSettings.soMark > 0) {
                put("streamSettings", JSONObject().apply {
                    val sockopt = JSONObject()
                    appSettings.outboundInterface?.let { sockopt.put("interface", it) }
                    if (appSettings.soMark > 0) sockopt.put("mark", appSettings.soMark)
                    put("sockopt", sockopt)
                })
            }
            
            // Mux is left out for any config with a non-empty flow and for the listed protocols,
            // so only VLESS without flow, VMess and Trojan can get it.
            if (appSettings.useMux && decodedConfig.flow.isNullOrEmpty()) {
                // No mux for these protocols
                val noMuxProtocols = listOf(
                    ProxyProtocol.SHADOWSOCKS, ProxyProtocol.HYSTERIA2,
                    ProxyProtocol.SOCKS, ProxyProtocol.HTTP, ProxyProtocol.WIREGUARD
                )
                if (decodedConfig.protocol !in noMuxProtocols) {
                    put("mux", JSONObject().apply {
                        put("enabled", true)
                        put("concurrency", appSettings.muxConcurrency)
                        put("xudpConcurrency", appSettings.muxXudpConcurrency)
                        put("xudpProxyUDP443", appSettings.muxXudpProxyUDP443)
                    })
                }
            }
        }
    }
    
    /**
     * One vnext server with one user. flow is written only when non-empty, the same condition
     * under which buildOutbound leaves mux out.
     */
    private fun buildVlessOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val vnext = JSONArray()
            val server = JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                val users = JSONArray()
                val user = JSONObject().apply {
                    put("id", config.uuid)
                    put("encryption", config.encryption)
                    put("level", 8)
                    config.flow?.let { if (it.isNotEmpty()) put("flow", it) }
                }
                users.put(user)
                put("users", users)
            }
            vnext.put(server)
            put("vnext", vnext)
        }
    }
    
    private fun buildVmessOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val vnext = JSONArray()
            val server = JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                val users = JSONArray()
                val user = JSONObject().apply {
                    put("id", config.uuid)
                    // alterId defaults to 0, and security to auto when encryption is empty.
                    put("alterId", config.alterId ?: 0)
                    put("security", config.encryption.ifEmpty { "auto" })
                    put("level", 8)
                }
                users.put(user)
                put("users", users)
            }
            vnext.put(server)
            put("vnext", vnext)
        }
    }
    
    private fun buildTrojanOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val servers = JSONArray()
            val server = JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                // Trojan uses the password, and falls back to uuid when there is none.
                put("password", config.password ?: config.uuid)
                put("level", 8)
            }
            servers.put(server)
            put("servers", servers)
        }
    }
    
    /**
     * Method defaults to aes-256-gcm, and a null password becomes an empty string. buildOutbound
     * gives Shadowsocks no streamSettings.
     */
    private fun buildShadowsocksOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val servers = JSONArray()
            val server = JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                put("method", config.method ?: "aes-256-gcm")
                put("password", config.password ?: "")
                put("level", 8)
            }
            servers.put(server)
            put("servers", servers)
        }
    }
    
    /**
     * Hysteria2 keeps its TLS-like options inside the server entry, since buildOutbound gives this
     * protocol no streamSettings.
     */
    private fun buildHysteria2Outbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val servers = JSONArray()
            val server = JSONObject().apply {
                // Address and port are joined into one host:port string.
                put("server", "${config.address}:${config.port}")
                put("password", config.password ?: "")

                config.obfs?.let { obfsType ->
                    put("obfs", JSONObject().apply {
                        put("type", obfsType)
                        // The obfs password is written only when present; the type alone is enough
                        // to create the obfs object.
                        config.obfsPassword?.let { put("password", it) }
                    })
                }

                config.serverName?.let { put("serverName", it) }

                if (config.allowInsecure == true) {
                    put("insecure", true)
                }

                config.pinSHA256?.let { put("pinSHA256", it) }

                config.alpn?.let { alpnList ->
                    put("alpn", JSONArray(alpnList))
                }

                // Bandwidth is written as a string with a unit, so upMbps 50 becomes 50 Mbps.
                config.upMbps?.let { put("up", "$it Mbps") }
                config.downMbps?.let { put("down", "$it Mbps") }
            }
            servers.put(server)
            put("servers", servers)
        }
    }

    /**
     * A null password with a non-empty uuid is written as an empty pass.
     */
    private fun buildSocksOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val servers = JSONArray()
            val server = JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                // Credentials are only written when uuid, used as the username, is non-empty.
                if (config.uuid.isNotEmpty()) {
                    val users = JSONArray()
                    val user = JSONObject().apply {
                        put("user", config.uuid)
                        put("pass", config.password ?: "")
                    }
                    users.put(user)
                    put("users", users)
                }
            }
            servers.put(server)
            put("servers", servers)
        }
    }

    /**
     * Same layout and credential rule as buildSocksOutbound: users are written only when uuid is
     * non-empty.
     */
    private fun buildHttpOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            val servers = JSONArray()
            val server = JSONObject().apply {
                put("address", config.address)
                put("port", config.port)
                if (config.uuid.isNotEmpty()) {
                    val users = JSONArray()
                    val user = JSONObject().apply {
                        put("user", config.uuid)
                        put("pass", config.password ?: "")
                    }
                    users.put(user)
                    put("users", users)
                }
            }
            servers.put(server)
            put("servers", servers)
        }
    }

    /**
     * WireGuard takes its private key from password, written as an empty string when null.
     */
    private fun buildWireguardOutbound(config: VLESSConfig): JSONObject {
        return JSONObject().apply {
            put("secretKey", config.password ?: "")

            // localAddress is a comma-separated list, and each part is trimmed, so a value with a
            // space after the comma gives two clean entries.
            config.localAddress?.let { addr ->
                if (addr.isNotEmpty()) {
                    val addresses = JSONArray()
                    for (part in addr.split(",")) {
                        addresses.put(part.trim())
                    }
                    put("address", addresses)
                }
            }

            val peersArr = JSONArray()
            val peer = JSONObject().apply {
                config.publicKey?.let { put("publicKey", it) }
                val allowedIPs = JSONArray()
                // The single peer accepts every IPv4 and IPv6 destination.
                allowedIPs.put("0.0.0.0/0")
                allowedIPs.put("::/0")
                put("allowedIPs", allowedIPs)
                put("endpoint", "${config.address}:${config.port}")
            }
            peersArr.put(peer)
            put("peers", peersArr)

            // Each comma-separated part becomes an integer, and any part that does not parse
            // becomes 0; for example 1, 2,x gives [1, 2, 0].
            config.reserved?.let { reservedStr ->
                if (reservedStr.isNotEmpty()) {
                    val reserved = JSONArray()
                    for (part in reservedStr.split(",")) {
                        reserved.put(part.trim().toIntOrNull() ?: 0)
                    }
                    put("reserved", reserved)
                }
            }

            config.mtu?.let { put("mtu", it) }
        }
    }

    /**
     * Builds transport and security for VLESS, VMess and Trojan. Network and security are copied
     * first, then sockopt, TLS or REALITY settings, finalmask, and one transport object chosen by
     * network.
     */
    private fun buildStreamSettings(config: VLESSConfig, appSettings: VpnSettings): JSONObject {
        return JSONObject().apply {
            put("network", config.network)
            put("security", config.security)

            // Build sockopt: fragment dialerProxy (only for TLS/Reality) + physical interface binding
            val isTlsOrReality = config.security == "tls" || config.security == "reality"
            // dialerProxy fragment sends this outbound's connections through the fragment outbound
            // that buildConfig adds under the same conditions. Connections with plain security or
            // none never use it.
            val useFragment = appSettings.useFragmentation && isTlsOrReality
            val needsSockopt = useFragment || appSettings.outboundInterface != null || appSettings.soMark > 0
            if (needsSockopt) {
                put("sockopt", JSONObject().apply {
                    if (useFragment) {
                        put("dialerProxy", "fragment")
                    }
                    appSettings.outboundInterface?.let { put("interface", it) }
                    if (appSettings.soMark > 0) {
                        put("mark", appSettings.soMark)
                    }
                })
            }
            
            if (config.security == "tls") {
                put("tlsSettings", JSONObject().apply {
                    // serverName falls back to the decoded address when the config has none.
                    put("serverName", config.serverName ?: config.address)
                    if (config.allowInsecure == true) {
                        put("allowInsecure", true)
                    }

                    config.fingerprint?.let { put("fingerprint", it) }

                    config.alpn?.let { alpnList ->
                        put("alpn", JSONArray().apply {
                            alpnList.forEach { put(it) }
                        })
                    }

                    // "pinnedPeerCertSha256" (array from a comma-separated value)
                    config.pinSHA256?.takeIf { it.isNotEmpty() }?.let { pin ->
                        val pinArray = JSONArray()
                        // Splits on commas and trims each part, so two values separated by a comma
                        // and a space give a two-element array.
                        for (p in pin.split(",")) {
                            pinArray.put(p.trim())
                        }
                        put("pinnedPeerCertSha256", pinArray)
                    }

                    // "verifyPeerCertByName" (array from a comma-separated value)
                    config.verifyPeerCertByName?.takeIf { it.isNotEmpty() }?.let { verify ->
                        val verifyArray = JSONArray()
                        for (v in verify.split(",")) {
                            verifyArray.put(v.trim())
                        }
                        put("verifyPeerCertByName", verifyArray)
                    }

                    // "echConfigList" (array from a comma-separated value)
                    config.echConfigList?.takeIf { it.isNotEmpty() }?.let { ech ->
                        val echArray = JSONArray()
                        for (e in ech.split(",")) {
                            echArray.put(e.trim())
                        }
                        put("echConfigList", echArray)
                    }
                })
            }
            
            // When the config has no value, fingerprint defaults to chrome and shortId to an empty
            // string; show is always false.
            if (config.security == "reality") {
                put("realitySettings", JSONObject().apply {
                    put("show", false)
                    put("fingerprint", config.fingerprint ?: "chrome")
                    put("serverName", config.serverName ?: config.address)
                    put("shortId", config.shortId ?: "")

                    // spiderX defaults to "/" and is URL-decoded when possible
                    val spiderX = config.spiderX
                    // An encoded value such as %2Fpath becomes /path. A malformed escape makes
                    // decode throw, and the raw value is kept.
                    val safeSpider = if (spiderX.isNullOrEmpty()) "/" else {
                        try {
                            URLDecoder.decode(spiderX, "UTF-8")
                        } catch (_: Exception) { spiderX }
                    }
                    put("spiderX", safeSpider)

                    // The REALITY public key is written as both "password" and "publicKey"
                    if (!config.publicKey.isNullOrEmpty()) {
                        put("password", config.publicKey)
                        put("publicKey", config.publicKey)
                    }

                    config.mldsa65Verify?.takeIf { it.isNotEmpty() }?.let {
                        put("mldsa65Verify", it)
                    }
                })
            }

            // finalmask: raw JSON object from the config
            config.finalmask?.takeIf { it.isNotEmpty() }?.let { finalmaskJson ->
                try {
                    val finalmaskObj = JSONObject(finalmaskJson)
                    put("finalmask", finalmaskObj)
                } catch (_: Exception) {
                    // Invalid JSON - skip
                }
            }

            // Matched in lower case, so WS and ws are the same. A network not listed here gets no
            // transport object.
            when (config.network.lowercase()) {
                "ws" -> {
                    put("wsSettings", JSONObject().apply {
                        config.path?.let { put("path", it) }
                        config.host?.let { 
                            put("headers", JSONObject().apply {
                                put("Host", it)
                            })
                        }
                    })
                }
                "grpc" -> {
                    put("grpcSettings", JSONObject().apply {
                        config.serviceName?.let { put("serviceName", it) }
                        config.authority?.takeIf { it.isNotEmpty() }?.let { put("authority", it) }
                    })
                }
                "tcp" -> {
                    // TCP gets tcpSettings only for an http header type. none or any other value
                    // writes nothing, leaving plain TCP.
                    val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"

                    if (headerType == "http") {
                        put("tcpSettings", JSONObject().apply {
                            put("header", JSONObject().apply {
                                put("type", "http")
                                put("request", JSONObject().apply {
                                    put("version", "1.1")
                                    put("method", "GET")

                                    val pathArray = JSONArray()
                                    // The request path defaults to /, and Host to the server
                                    // address, when the config has none.
                                    pathArray.put(config.path ?: "/")
                                    put("path", pathArray)

                                    put("headers", JSONObject().apply {
                                        val hostArray = JSONArray()
                                        hostArray.put(config.host ?: config.address)
                                        put("Host", hostArray)

                                        val userAgentArray = JSONArray()
                                        userAgentArray.put("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                                        put("User-Agent", userAgentArray)

                                        val acceptEncodingArray = JSONArray()
                                        acceptEncodingArray.put("gzip, deflate")
                                        put("Accept-Encoding", acceptEncodingArray)

                                        val connectionArray = JSONArray()
                                        connectionArray.put("keep-alive")
                                        put("Connection", connectionArray)

                                        put("Pragma", "no-cache")
                                    })
                                })
                            })
                        })
                    }
                }
                "kcp" -> {
                    // mtu 1350 and tti 50 are used when the config has none; capacity, congestion
                    // and buffer sizes are fixed.
                    put("kcpSettings", JSONObject().apply {
                        put("mtu", config.kcpMtu ?: 1350)
                        put("tti", config.kcpTti ?: 50)
                        put("uplinkCapacity", 12)
                        put("downlinkCapacity", 100)
                        put("congestion", false)
                        put("readBufferSize", 2)
                        put("writeBufferSize", 2)
                        // A header object is written only for a type other than none.
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType != "none" && headerType.isNotEmpty()) {
                            put("header", JSONObject().apply {
                                put("type", headerType)
                            })
                        }
                        config.seed?.takeIf { it.isNotEmpty() }?.let {
                            put("seed", it)
                        }
                    })
                }
                "quic" -> {
                    // security defaults to none and key to an empty string.
                    put("quicSettings", JSONObject().apply {
                        put("security", config.quicSecurity ?: "none")
                        put("key", config.quicKey ?: "")
                        val headerType = config.headerType?.takeIf { it.isNotEmpty() } ?: "none"
                        if (headerType != "none" && headerType.isNotEmpty()) {
                            put("header", JSONObject().apply {
                                put("type", headerType)
                            })
                        }
                    })
                }
                // XHTTP settings
                "xhttp", "splithttp" -> {
                    // xhttp and splithttp share one settings object, and path falls back to / when
                    // it is null or empty.
                    put("xhttpSettings", JSONObject().apply {
                        put("path", config.path.takeIf { !it.isNullOrEmpty() } ?: "/")
                        config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                        config.mode?.takeIf { it.isNotEmpty() }?.let { put("mode", it) }
                        // "extra" is passed through as a JSON object
                        config.extra?.takeIf { it.isNotEmpty() }?.let { extraJson ->
                            try {
                                val extraObj = JSONObject(extraJson)
                                put("extra", extraObj)
                            } catch (_: Exception) {
                                // Invalid JSON - skip
                            }
                        }
                    })
                }
                "httpupgrade" -> {
                    // path falls back to / when it is null or empty, and host is written only when
                    // non-empty.
                    put("httpupgradeSettings", JSONObject().apply {
                        put("path", config.path?.takeIf { it.isNotEmpty() } ?: "/")
                        config.host?.takeIf { it.isNotEmpty() }?.let { put("host", it) }
                    })
                }
                "h2", "http" -> {
                    // Host is wrapped in a one-element array, and path defaults to /.
                    put("httpSettings", JSONObject().apply {
                        config.host?.let { put("host", JSONArray().apply { put(it) }) }
                        put("path", config.path ?: "/")
                    })
                }
            }
        }
    }

    private fun filterGeoEntries(list: List<String>, geoAvailable: Boolean): List<String> {
        if (geoAvailable) return list
        return list.filter { !it.startsWith("geosite:", ignoreCase = true) && !it.startsWith("geoip:", ignoreCase = true) }
    }

    // Adjusts a custom config: local-only inbounds, inbound auth, stats API, policy stats,
    // DNS hosts from the profile and outbound interface binding
    fun patchCustomConfig(
        configJson: String,
        socksPort: Int = 10808,
        logLevel: String?,
        logFilePath: String?,
        profile: RoutingProfile?,
        preferredIPType: String,
        outboundInterface: String?,
        socks5AuthEnabled: Boolean,
        socks5Username: String?,
        socks5Password: String?,
        socks5BlockUdp: Boolean
    ): String {
        // Edits the parsed tree in place and serialises it at the end. Any exception, such as
        // unparsable JSON or an inbound that is not an object, returns configJson untouched.
        try {
            val root = JSONObject(configJson)
            // A config with no inbounds array is returned unchanged, without any of the changes
            // below.
            val inbounds = root.optJSONArray("inbounds") ?: return configJson

            // Log settings change only when logLevel or logFilePath is given, and an existing log
            // object is kept and updated.
            if (logLevel != null || logFilePath != null) {
                val log = root.optJSONObject("log") ?: JSONObject()
                if (logLevel != null) {
                    log.put("loglevel", logLevel)
                }
                if (logFilePath != null) {
                    log.put("error", logFilePath)
                    // Chooses the level for the access and dnsLog decisions: the new logLevel,
                    // else the config's own loglevel, else warning, in lower case. warning gives
                    // access none and dnsLog false.
                    val level = (logLevel ?: log.optString("loglevel", "warning")).lowercase()
                    if (level == "debug" || level == "info") {
                        log.put("access", logFilePath)
                    } else {
                        log.put("access", "none")
                    }
                    // DNS query logging is turned off for every level except debug, and only when
                    // a log file path is given.
                    if (level != "debug") {
                        log.put("dnsLog", false)
                    }
                }
                root.put("log", log)
            }

            val authEnabled = socks5AuthEnabled &&
                    !socks5Username.isNullOrEmpty() &&
                    !socks5Password.isNullOrEmpty()

            // Inbound tags referenced by routing rules are left as they are
            val routedInboundTags = LinkedHashSet<String>()
            // Collects every inboundTag named by a routing rule. Inbounds with these tags feed the
            // config's own rules, so their listen address and settings are left as they are.
            val existingRules = root.optJSONObject("routing")?.optJSONArray("rules")
            if (existingRules != null) {
                for (i in 0 until existingRules.length()) {
                    val inboundTags = existingRules.optJSONObject(i)?.optJSONArray("inboundTag") ?: continue
                    for (j in 0 until inboundTags.length()) {
                        val tag = inboundTags.optString(j)
                        if (!tag.isNullOrEmpty()) {
                            routedInboundTags.add(tag)
                        }
                    }
                }
            }

            var hasLocalSocks = false
            // Only socks, mixed and http inbounds are touched; all others pass through unchanged.
            for (i in 0 until inbounds.length()) {
                val inbound = inbounds.getJSONObject(i)
                val protocol = inbound.optString("protocol", "")
                val tag = inbound.optString("tag", "")
                val isSocks = protocol == "socks" || protocol == "mixed"
                val isHttp = protocol == "http"
                if (isSocks || isHttp) {
                    // An inbound counts as routed only when it has a non-empty tag that some rule
                    // names, so untagged inbounds are always rebound to 127.0.0.1.
                    val isRouted = tag.isNotEmpty() && tag in routedInboundTags
                    if (!isRouted) {
                        inbound.put("listen", "127.0.0.1")
                    }
                    // Records that a local SOCKS-capable inbound exists, so the fallback mixed-in
                    // below is not added.
                    if (isSocks && !isRouted) {
                        hasLocalSocks = true
                    }
                    if (!isRouted) {
                        val inboundSettings = inbound.optJSONObject("settings")
                            ?: JSONObject().also { inbound.put("settings", it) }
                        val accounts = inboundSettings.optJSONArray("accounts")
                        // An inbound already counts as authenticated if its auth is password or it
                        // has at least one account. Such credentials are left as they are.
                        val hasAuth = inboundSettings.optString("auth", "") == "password" ||
                                (accounts != null && accounts.length() > 0)
                        if (authEnabled && !hasAuth) {
                            // HTTP inbounds receive accounts only, without an auth key, while
                            // SOCKS and mixed inbounds also get auth password.
                            if (isSocks) {
                                inboundSettings.put("auth", "password")
                            }
                            val newAccounts = JSONArray()
                            newAccounts.put(JSONObject().apply {
                                put("user", socks5Username)
                                put("pass", socks5Password)
                            })
                            inboundSettings.put("accounts", newAccounts)
                        }
                        // Existing inbounds only ever have udp switched off here, so a config that
                        // already disables UDP stays that way when blocking is off.
                        if (isSocks && socks5BlockUdp) {
                            inboundSettings.put("udp", false)
                        }
                    }
                }
            }

            // Without an unrouted socks or mixed inbound, adds mixed-in on socksPort. It uses the
            // same auth and UDP rules and the same sniffing layout as buildConfig, except that
            // sniffing is always enabled.
            if (!hasLocalSocks) {
                val mixedInbound = JSONObject().apply {
                    put("tag", "mixed-in")
                    put("port", socksPort)
                    put("listen", "127.0.0.1")
                    put("protocol", "mixed")
                    put("settings", JSONObject().apply {
                        if (authEnabled) {
                            put("auth", "password")
                            val accounts = JSONArray()
                            accounts.put(JSONObject().apply {
                                put("user", socks5Username)
                                put("pass", socks5Password)
                            })
                            put("accounts", accounts)
                        } else {
                            put("auth", "noauth")
                        }
                        put("udp", !socks5BlockUdp)
                    })
                    put("sniffing", JSONObject().apply {
                        put("enabled", true)
                        val destOverride = JSONArray()
                        destOverride.put("quic")
                        destOverride.put("tls")
                        destOverride.put("http")
                        destOverride.put("fakedns")
                        put("destOverride", destOverride)
                        put("metadataOnly", false)
                        put("routeOnly", true)
                    })
                }
                inbounds.put(mixedInbound)
            }

            // An existing stats object is left alone.
            if (!root.has("stats")) {
                root.put("stats", JSONObject())
            }

            val routing = root.optJSONObject("routing")
            // The api section, the api-in inbound and the api rule are added together, and only
            // when the config has no api section. An existing api section is not checked for
            // StatsService or a matching inbound.
            if (!root.has("api")) {
                root.put("api", JSONObject().apply {
                    put("tag", "api")
                    val services = JSONArray()
                    services.put("StatsService")
                    put("services", services)
                })

                inbounds.put(JSONObject().apply {
                    put("tag", "api-in")
                    put("port", 10813)
                    put("listen", "127.0.0.1")
                    put("protocol", "dokodemo-door")
                    put("settings", JSONObject().apply {
                        put("address", "127.0.0.1")
                    })
                })

                // Without a routing object, the api-in inbound is added but no rule routes its
                // traffic.
                if (routing != null) {
                    val oldRules = routing.optJSONArray("rules") ?: JSONArray()
                    val apiRule = JSONObject().apply {
                        put("inboundTag", JSONArray().apply { put("api-in") })
                        put("outboundTag", "api")
                    }
                    // API rule goes first
                    val newRules = JSONArray()
                    newRules.put(apiRule)
                    for (i in 0 until oldRules.length()) {
                        newRules.put(oldRules.get(i))
                    }
                    routing.put("rules", newRules)
                }
            }

            // The policy and system objects are created when missing, and the four stats flags are
            // set to true even if the config set them false.
            val policy = root.optJSONObject("policy") ?: JSONObject()
            val system = policy.optJSONObject("system") ?: JSONObject()
            system.put("statsOutboundDownlink", true)
            system.put("statsOutboundUplink", true)
            system.put("statsInboundDownlink", true)
            system.put("statsInboundUplink", true)
            policy.put("system", system)
            root.put("policy", policy)

            // With an observatory and balancers, DNS servers given as IPs are routed directly
            val hasObservatory = root.has("burstObservatory") || root.has("observatory")
            // hasBalancers can only be true when routing exists, which is why routing!! below
            // cannot throw.
            val hasBalancers = routing?.has("balancers") ?: false
            if (hasObservatory && hasBalancers) {
                val dnsServerIps = LinkedHashSet<String>()
                val ipv4Regex = Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$")
                val ipv6Regex = Regex("^[0-9a-fA-F:]+$")
                val dnsServers = root.optJSONObject("dns")?.optJSONArray("servers")
                if (dnsServers != null) {
                    // Servers may be plain strings or objects with an address, and both forms are
                    // checked. Only values that look like IP addresses are kept, in first-seen
                    // order and without duplicates.
                    for (i in 0 until dnsServers.length()) {
                        val server = dnsServers.optString(i, "")
                        if (server.isNotEmpty() && matchesIpAddress(ipv4Regex, ipv6Regex, server)) {
                            dnsServerIps.add(server)
                        }
                        val serverObj = dnsServers.optJSONObject(i)
                        if (serverObj != null) {
                            val address = serverObj.optString("address", "")
                            if (address.isNotEmpty() && matchesIpAddress(ipv4Regex, ipv6Regex, address)) {
                                dnsServerIps.add(address)
                            }
                        }
                    }
                }

                if (dnsServerIps.isNotEmpty()) {
                    val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
                    var hasDirect = false
                    var directTag = "direct"
                    // Takes the first outbound tagged direct, or the first tagged freedom
                    // outbound, and routes the DNS IPs to its tag. Without one, a freedom outbound
                    // tagged direct is appended and directTag keeps the value direct.
                    for (i in 0 until outbounds.length()) {
                        val outbound = outbounds.getJSONObject(i)
                        // Any tagged freedom outbound counts as an existing direct route, whatever
                        // its tag, and the DNS rule below goes to that tag.
                        if (outbound.optString("tag") == "direct" || outbound.optString("protocol") == "freedom" && outbound.optString("tag").isNotEmpty()) {
                            hasDirect = true
                            directTag = outbound.optString("tag")
                            break
                        }
                    }
                    if (!hasDirect) {
                        outbounds.put(JSONObject().apply {
                            put("tag", "direct")
                            put("protocol", "freedom")
                        })
                        root.put("outbounds", outbounds)
                    }

                    val oldRules = routing!!.optJSONArray("rules") ?: JSONArray()
                    val dnsDirectRule = JSONObject().apply {
                        val ips = JSONArray()
                        for (ip in dnsServerIps) {
                            ips.put(ip)
                        }
                        put("ip", ips)
                        put("outboundTag", directTag)
                    }
                    // DNS rule goes first
                    val newRules = JSONArray()
                    // This prepend runs after the api rule was prepended above, so when both are
                    // added the order is the DNS rule, the api rule, then the config's own rules.
                    newRules.put(dnsDirectRule)
                    for (i in 0 until oldRules.length()) {
                        newRules.put(oldRules.get(i))
                    }
                    routing.put("rules", newRules)
                }
            }

            // With a profile, queryStrategy is overwritten using the same mapping as buildConfig.
            // profile.hosts are merged into the existing hosts, replacing entries for the same
            // domain.
            if (profile != null) {
                val dns = root.optJSONObject("dns") ?: JSONObject()
                dns.put("queryStrategy", when (preferredIPType) {
                    "ipv6" -> "UseIPv6"
                    "auto" -> "UseIP"
                    else -> "UseIPv4"
                })
                if (profile.hosts.isNotEmpty()) {
                    val hosts = dns.optJSONObject("hosts") ?: JSONObject()
                    for ((domain, ip) in profile.hosts) {
                        hosts.put(domain, ip)
                    }
                    dns.put("hosts", hosts)
                }
                root.put("dns", dns)
            }

            val allOutbounds = root.optJSONArray("outbounds")
            // Binding happens only when outboundInterface is given; soMark is not applied here.
            if (outboundInterface != null && allOutbounds != null) {
                val skipProtocols = setOf("blackhole", "loopback")
                for (i in 0 until allOutbounds.length()) {
                    val outbound = allOutbounds.getJSONObject(i)
                    val protocol = outbound.optString("protocol", "")
                    if (protocol in skipProtocols) continue

                    // Upstream proxies on the local host are not bound to the interface
                    if (protocol in setOf("socks", "http")) {
                        val servers = outbound.optJSONObject("settings")?.optJSONArray("servers")
                        if (servers != null && servers.length() > 0) {
                            val address = servers.getJSONObject(0).optString("address", "")
                            if (address == "localhost" || address == "::1" || address == "127.0.0.1") continue
                        }
                    }

                    // Existing streamSettings and sockopt keys are kept, and only interface is set
                    // or replaced.
                    val streamSettings = outbound.optJSONObject("streamSettings") ?: JSONObject()
                    val sockopt = streamSettings.optJSONObject("sockopt") ?: JSONObject()
                    sockopt.put("interface", outboundInterface)
                    streamSettings.put("sockopt", sockopt)
                    outbound.put("streamSettings", streamSettings)
                }
            }

            // Compact output, unlike the indented output of buildConfig.
            return root.toString()
        } catch (_: Exception) {
            return configJson
        }
    }

    // Generates one single-proxy config per proxy outbound (TLS/Reality preferred, at most 10);
    // falls back to a 1-element list from buildSingleProxyConfig
    fun buildProxyConfigs(configJson: String): List<String> {
        // Every failure, including a parse error or an outbound that is not an object, falls back
        // to buildSingleProxyConfig on the original string.
        try {
            val root = JSONObject(configJson)
            // Without an outbounds array, buildSingleProxyConfig returns configJson itself as the
            // single list element.
            val outbounds = root.optJSONArray("outbounds") ?: return listOf(buildSingleProxyConfig(configJson))

            val proxyOutbounds = mutableListOf<Pair<JSONObject, String>>()
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                val protocol = outbound.optString("protocol", "").lowercase()
                // socks outbounds stay candidates here, unlike in buildSingleProxyConfig, which
                // skips them.
                if (protocol in setOf("freedom", "blackhole", "dns", "loopback")) continue
                val tag = outbound.optString("tag")
                // An untagged outbound gets the tag "proxy-<index>" for the routing rule, for
                // example "proxy-3" for the fourth outbound.
                proxyOutbounds.add(outbound to tag.ifEmpty { "proxy-$i".also { outbound.put("tag", it) } })
            }

            // With zero or one proxy outbound, returns one config from buildSingleProxyConfig. It
            // rereads configJson and ignores the tags assigned above, so a lone untagged outbound
            // yields the input unchanged.
            if (proxyOutbounds.size <= 1) {
                return listOf(buildSingleProxyConfig(configJson))
            }

            // TLS or REALITY outbounds of these protocols are preferred; if there are none, every
            // proxy outbound is a candidate.
            val tlsProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
            val tlsOutbounds = proxyOutbounds.filter { (ob, _) ->
                val protocol = ob.optString("protocol", "").lowercase()
                val streamSettings = ob.optJSONObject("streamSettings")
                val security = streamSettings?.optString("security", "")?.lowercase() ?: ""
                protocol in tlsProtocols && security in listOf("tls", "reality")
            }
            val candidates = tlsOutbounds.ifEmpty { proxyOutbounds }

            val maxServers = 10
            // More than 10 candidates are sampled at even steps: 25 candidates give a step of 2.5
            // and indices 0, 2, 5, 7, 10, 12, 15, 17, 20 and 22. Every index stays below size,
            // because 9 times step is less than size.
            val sampled = if (candidates.size <= maxServers) {
                candidates
            } else {
                val step = candidates.size.toDouble() / maxServers
                (0 until maxServers).map { candidates[(it * step).toInt()] }
            }

            // The removal changes the parsed outbound object itself, which is then placed into the
            // new config.
            return sampled.map { (outbound, tag) ->
                // Strip dialerProxy: the single-proxy config has no fragment outbound
                outbound.optJSONObject("streamSettings")?.optJSONObject("sockopt")?.remove("dialerProxy")
                // Each config stands alone, but they all listen on the same local port 10808 with
                // tag mixed-in and no auth.
                JSONObject().apply {
                    put("log", JSONObject().put("loglevel", "none"))
                    put("inbounds", JSONArray().apply {
                        put(JSONObject().apply {
                            put("tag", "mixed-in")
                            put("port", 10808)
                            put("listen", "127.0.0.1")
                            put("protocol", "mixed")
                            put("settings", JSONObject().apply {
                                put("auth", "noauth")
                                put("udp", true)
                            })
                        })
                    })
                    val singleOutbounds = JSONArray().apply {
                        put(outbound)
                        put(JSONObject().apply {
                            put("tag", "direct")
                            put("protocol", "freedom")
                        })
                    }
                    put("outbounds", singleOutbounds)
                    // Minimal DNS
                    put("dns", JSONObject().apply {
                        // DNS uses one DoH server addressed by IP, with IPv4 answers only.
                        val servers = JSONArray()
                        servers.put(JSONObject().apply {
                            put("address", "https://8.8.8.8/dns-query")
                            put("tag", "dns-fallback")
                        })
                        put("servers", servers)
                        put("queryStrategy", "UseIPv4")
                    })
                    // One rule sends everything from mixed-in to the sampled outbound's tag, which
                    // the untagged case above made non-empty.
                    put("routing", JSONObject().apply {
                        put("rules", JSONArray().apply {
                            put(JSONObject().apply {
                                put("inboundTag", JSONArray().put("mixed-in"))
                                put("outboundTag", tag)
                            })
                        })
                    })
                }.toString()
            }
        } catch (_: Exception) {
            return listOf(buildSingleProxyConfig(configJson))
        }
    }

    // Builds a config with only one outbound taken from a multi-outbound config.
    // Skips freedom/blackhole/dns/loopback/socks outbounds and prefers TLS/Reality ones
    fun buildSingleProxyConfig(configJson: String): String {
        // Any exception, such as unparsable JSON or an outbound that is not an object, returns
        // configJson unchanged.
        try {
            val root = JSONObject(configJson)
            val outbounds = root.optJSONArray("outbounds") ?: return configJson

            // Prefer TLS/Reality with allowed protocols, fall back to the first remaining outbound
            val tlsAllowedProtocols = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")
            // socks is skipped along with the non-proxy protocols, so a config whose only proxy is
            // socks is returned unchanged.
            val skipProtocols = setOf("freedom", "blackhole", "dns", "loopback", "socks")
            val tlsOutbounds = mutableListOf<Pair<JSONObject, String>>()
            val fallbackOutbounds = mutableListOf<Pair<JSONObject, String>>()

            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                val protocol = outbound.optString("protocol", "").lowercase()

                if (protocol in skipProtocols) continue
                val tag = outbound.optString("tag")
                // Every remaining outbound is a fallback, in array order. TLS or REALITY outbounds
                // of the allowed protocols are also collected, and the first of those wins.
                fallbackOutbounds.add(outbound to tag)

                val streamSettings = outbound.optJSONObject("streamSettings")
                val security = streamSettings?.optString("security", "")?.lowercase() ?: ""
                if (security in listOf("tls", "reality") && protocol in tlsAllowedProtocols) {
                    tlsOutbounds.add(outbound to tag)
                }
            }

            val bestOutbound = if (tlsOutbounds.isNotEmpty()) {
                tlsOutbounds.first()
            } else {
                fallbackOutbounds.firstOrNull()
                    ?: return configJson
            }

            val outbound = bestOutbound.first
            val tag = bestOutbound.second
            // An untagged choice cannot be named in the routing rule, so the input is returned
            // unchanged.
            if (tag.isEmpty()) return configJson

            // Strip dialerProxy: the single-proxy config has no fragment outbound
            outbound.optJSONObject("streamSettings")
                ?.optJSONObject("sockopt")
                ?.remove("dialerProxy")

            return JSONObject().apply {
                put("log", JSONObject().put("loglevel", "none"))
                put("inbounds", JSONArray().apply {
                    put(JSONObject().apply {
                        put("tag", "mixed-in")
                        put("port", 10808)
                        put("listen", "127.0.0.1")
                        put("protocol", "mixed")
                        put("settings", JSONObject().apply {
                            put("auth", "noauth")
                            put("udp", true)
                        })
                    })
                })
                val outboundsArr = JSONArray()
                outboundsArr.put(outbound)
                outboundsArr.put(JSONObject().apply {
                    put("tag", "direct")
                    put("protocol", "freedom")
                })
                put("outbounds", outboundsArr)
                // Minimal DNS
                put("dns", JSONObject().apply {
                    val servers = JSONArray()
                    servers.put("1.1.1.1")
                    servers.put("8.8.8.8")
                    put("servers", servers)
                    put("queryStrategy", "UseIPv4")
                })
                put("routing", JSONObject().apply {
                    put("rules", JSONArray().apply {
                        put(JSONObject().apply {
                            put("inboundTag", JSONArray().put("mixed-in"))
                            put("outboundTag", tag)
                        })
                    })
                })
            }.toString()
        } catch (_: Exception) {
            return configJson
        }
    }

    // Sockopt (interface + soMark), or null when neither is set
    private fun buildSockoptSettings(appSettings: VpnSettings): JSONObject? {
        // Returns null when there is no interface and soMark is zero or negative; callers then
        // leave streamSettings out entirely.
        if (appSettings.outboundInterface == null && appSettings.soMark <= 0) return null
        return JSONObject().apply {
            appSettings.outboundInterface?.let { put("interface", it) }
            if (appSettings.soMark > 0) put("mark", appSettings.soMark)
        }
    }

    // Host of a URL, or null when it is missing or an IPv4 address
    private fun extractHostname(url: String): String? {
        // Parsing errors and URLs without a host return null. Only dotted IPv4 hosts are excluded,
        // and any other host is returned as given.
        return try {
            val uri = URI(url)
            val host = uri.host ?: return null
            if (host.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))) null else host
        } catch (_: Exception) {
            null
        }
    }

    private fun matchesIpAddress(
        ipv4Regex: Regex,
        ipv6Regex: Regex,
        value: String
    ): Boolean {
        return value.matches(ipv4Regex) || (value.contains(':') && value.matches(ipv6Regex))
    }
}
