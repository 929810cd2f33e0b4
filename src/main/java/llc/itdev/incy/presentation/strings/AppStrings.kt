/*
 * Every member resolves its text through the private selector t, which picks one of two literals
 * by the language flag fixed at construction, so an instance never changes language. Members
 * declared with val are computed once when the instance is built and then stored; members declared
 * with fun run t again on each call. The two count-bearing texts, subtitle and serverCount, build
 * a number and a noun through ruCount or enCount so that the noun agrees with the number. There is
 * no mutable state, so members can be read in any order and from any thread.
 */
package llc.itdev.incy.presentation.strings

/**
 * The app's UI text in one language: Russian when [russian] is true, English otherwise.
 * LocalAppStrings makes one per language and picks it by language code. Callers read members as
 * properties, as functions or both, so each member exists in the forms that are used. Both forms
 * give the same text.
 */
class AppStrings(private val russian: Boolean) {
    /**
     * Both arguments are evaluated before the flag is checked, so templated members such as
     * routingCopyName build both texts and return one. For example, AppStrings(true).save is
     * "Сохранить" and AppStrings(false).save is "Save".
     */
    private fun t(ru: String, en: String) = if (russian) ru else en

    // Common actions
    val save = t("Сохранить", "Save")
    /**
     * A property and a zero-argument function may share a name in Kotlin; the call site picks one
     * by writing cancel or cancel(), and the function just returns the stored property.
     */
    val cancel = t("Отмена", "Cancel")
    fun cancel() = cancel
    /**
     * Calls t afresh instead of reading cancel, so it yields equal text in a new evaluation on
     * each call.
     */
    fun cancelLabel() = t("Отмена", "Cancel")
    /**
     * delete and deleteLabel hold the same text; both are stored because callers use each name.
     */
    val delete = t("Удалить", "Delete")
    val deleteLabel = t("Удалить", "Delete")
    fun deleteLabel() = deleteLabel
    val editLabel = t("Изменить", "Edit")
    fun editLabel() = editLabel
    val copyLabel = t("Копировать", "Copy")
    val share = t("Поделиться", "Share")
    val refresh = t("Обновить", "Refresh")
    /**
     * refreshLabel recomputes the text that the refresh property already holds.
     */
    fun refreshLabel() = t("Обновить", "Refresh")
    fun applyLabel() = t("Применить", "Apply")
    /**
     * The confirm action reads "Done" / "Готово", not a literal "Confirm".
     */
    fun confirmLabel() = t("Готово", "Done")
    fun addLabel() = t("Добавить", "Add")
    fun clearLabel() = t("Очистить", "Clear")
    fun pasteLabel() = t("Вставить", "Paste")
    fun back() = t("Назад", "Back")
    fun copiedToClipboard() = t("Скопировано в буфер обмена", "Copied to clipboard")

    // Connection status and tray menu
    val statusConnected = t("Подключено", "Connected")
    val statusConnecting = t("Подключение...", "Connecting...")
    val statusDisconnected = t("Отключено", "Disconnected")
    val statusDisconnecting = t("Отключение...", "Disconnecting...")
    val statusReconnecting = t("Переподключение...", "Reconnecting...")
    val statusError = t("Ошибка", "Error")
    /**
     * Tray menu texts are functions, evaluated each time the menu asks for them.
     */
    fun trayConnect() = t("Подключить", "Connect")
    fun trayDisconnect() = t("Отключить", "Disconnect")
    fun trayAutoConnect() = t("Автоподключение", "Auto-connect")
    fun trayShowWindow() = t("Показать окно", "Show window")
    fun trayExit() = t("Выход", "Exit")

    // Servers list: header, row menu and info dialog
    fun serversTitle() = t("Серверы", "Servers")
    /**
     * Joins two counts with " · ". For example, russian with servers = 3 and subscriptions = 1
     * gives "3 сервера · 1 подписка"; English with 1 and 0 gives "1 server · 0 subscriptions".
     */
    fun subtitle(servers: Int, subscriptions: Int) =
        if (russian) {
            "${ruCount(servers, "сервер", "сервера", "серверов")} · " +
                ruCount(subscriptions, "подписка", "подписки", "подписок")
        } else {
            "${enCount(servers, "server", "servers")} · ${enCount(subscriptions, "subscription", "subscriptions")}"
        }
    val activeLabel = t("Активен", "Active")
    val inactiveLabel = t("Неактивен", "Inactive")
    fun removeFromFavoritesLabel() = t("Убрать из избранного", "Remove from favorites")
    fun addToFavoritesLabel() = t("В избранное", "Add to favorites")
    fun renameLabel() = t("Переименовать", "Rename")
    fun detailsLabel() = t("Подробнее", "Details")
    fun copyLinkLabel() = t("Копировать ссылку", "Copy link")
    /**
     * infoLabel has the same text as detailsLabel but is stored rather than recomputed.
     */
    val infoLabel = t("Подробнее", "Details")
    fun renameServerTitle() = t("Переименовать сервер", "Rename server")
    /**
     * renameConfirm repeats the text of renameLabel for the dialog's confirm button.
     */
    fun renameConfirm() = t("Переименовать", "Rename")

    // Adding servers and subscriptions
    fun addConfigurationTitle() = t("Добавить конфигурацию", "Add configuration")
    fun linkLabel() = t("Ссылка на сервер или подписку", "Server or subscription link")
    fun importLabel() = t("Импорт", "Import")
    fun importSubtitle() = t("Вставьте ссылку на сервер или подписку", "Paste a server or subscription link")
    fun qrLabel() = t("QR-код", "QR code")

    // Subscription settings dialog
    val subscriptionSettingsTitle = t("Настройки подписки", "Subscription settings")
    val subscriptionNameLabel = t("Название", "Name")
    val autoUpdateLabel = t("Обновление", "Updates")
    val autoUpdateTitle = t("Автообновление", "Auto-update")
    /**
     * Returns the stored autoUpdateTitle, so both forms are the same string.
     */
    fun autoUpdateTitle() = autoUpdateTitle
    val autoUpdateDescription = t("Обновлять подписку по расписанию", "Update the subscription on a schedule")
    val linksLabel = t("Ссылки", "Links")
    val helpLinkText = t("Помощь", "Help")
    fun channelLabel() = t("Канал", "Channel")
    fun supportLabel() = t("Поддержка", "Support")

    // Main settings
    fun screenTitle() = t("Настройки", "Settings")
    fun syncSectionTitle() = t("Синхронизация", "Sync")
    fun pushEnabledTitle() = t("Уведомления об окончании", "Expiry notifications")
    fun pushEnabledSubtitle() = t("Предупреждать, что подписка скоро закончится", "Warn when a subscription is about to expire")
    fun darkModeTitle() = t("Тёмная тема", "Dark theme")
    fun darkModeSubtitle() = t("Тёмное оформление интерфейса", "Use dark colors")
    fun compactLayoutTitle() = t("Компактный режим", "Compact mode")
    fun compactLayoutSubtitle() = t("Меньше отступов в списках", "Less spacing in lists")
    fun autoUpdateSubtitle() = t("Обновлять подписки автоматически", "Update subscriptions automatically")
    fun showHintsTitle() = t("Подсказки", "Hints")
    fun showHintsSubtitle() = t("Показывать подсказки в интерфейсе", "Show hints in the interface")
    fun showHintsLockedSubtitle() = t("Включено настройками подписки", "Set by your subscription")
    fun languageTitle() = t("Язык", "Language")
    /**
     * languageTitle, language and languageName all return the same word; each exists for a
     * different caller.
     */
    fun language() = t("Язык", "Language")
    fun languageName() = t("Язык", "Language")
    /**
     * The Russian text quotes the option name with guillemets, while the English text uses escaped
     * double quotes inside the literal.
     */
    fun languageDescription() = t(
        "Выберите язык интерфейса. «Системный» следует языку ОС.",
        "Choose the interface language. \"System\" follows the OS language."
    )
    fun analyticsTitle() = t("Аналитика", "Analytics")
    fun analyticsSubtitle() = t("Анонимные отчёты об ошибках", "Anonymous error reports")
    fun logLevelHint() = t("Уровень логов", "Log level")
    fun statisticsTitle() = t("Статистика", "Statistics")
    fun statisticsSubtitle() = t("Время и скорость подключений", "Connection time and speed")
    fun colorThemeTitle() = t("Цветовая тема", "Color theme")
    fun appearanceTitle() = t("Оформление", "Appearance")
    fun layoutStyleTitle() = t("Стиль интерфейса", "Layout style")
    fun classicLayout() = t("Классический", "Classic")
    fun compactLayout() = t("Компактный", "Compact")
    fun appIcon() = t("Значок приложения", "App icon")
    fun appIconDescription() = t("Вид значка в трее и на панели задач", "Icon in the tray and taskbar")
    fun autoCalcTitle() = t("Автомасштаб", "Auto scale")
    fun autoCalcDescription() = t("Подбирать масштаб по экрану", "Pick the scale to fit the screen")
    fun scaleTitle() = t("Масштаб", "Scale")
    fun scaleDescription() = t("Размер элементов интерфейса", "Size of interface elements")

    // Reset settings
    fun resetSettingsTitle() = t("Сбросить настройки", "Reset settings")
    fun resetSettingsWarning() = t(
        "Все настройки вернутся к значениям по умолчанию. Это действие нельзя отменить.",
        "All settings will return to their defaults. This cannot be undone."
    )
    fun resetLabel() = t("Сбросить", "Reset")

    // Connection, DNS and core
    fun connectionTitle() = t("Подключение", "Connection")
    fun connectionSubtitle() = t("DNS, прокси и тайм-ауты", "DNS, proxy and timeouts")
    /**
     * Some technical terms, such as DNS here and FakeDNS below, are identical in both languages
     * and go through t only to keep one pattern.
     */
    fun dnsTitle() = t("DNS", "DNS")
    fun primaryDnsLabel() = t("Основной DNS", "Primary DNS")
    fun secondaryDnsLabel() = t("Резервный DNS", "Secondary DNS")
    fun dnsEnabledTitle() = t("FakeDNS", "FakeDNS")
    fun dnsEnabledSubtitle() = t("Отвечать на DNS-запросы поддельными адресами", "Answer DNS queries with fake addresses")
    fun coreTitle() = t("Ядро", "Core")
    fun timeoutTitle() = t("Тайм-аут соединения", "Connection timeout")
    fun timeoutDescription() = t("Сколько ждать неактивное соединение", "How long to keep an idle connection")
    fun tcpConnectionsTitle() = t("TCP-соединения", "TCP connections")
    fun tcpConnectionsDescription() = t("Наибольшее число TCP-соединений сразу", "Most TCP connections at once")
    fun udpConnectionsTitle() = t("UDP-соединения", "UDP connections")
    fun udpConnectionsDescription() = t("Наибольшее число UDP-соединений сразу", "Most UDP connections at once")
    fun advancedSettingsTitle() = t("Расширенные настройки", "Advanced settings")
    fun advancedTitle() = t("Расширенные", "Advanced")
    fun advancedSubtitle() = t("Тонкая настройка ядра и сети", "Fine-tune the core and network")
    fun pingOnLaunchTitle() = t("Пинг при запуске", "Ping on launch")
    fun pingOnLaunchSubtitle() = t("Измерять задержку серверов при запуске приложения", "Measure server latency when the app starts")
    fun pingAfterRefreshTitle() = t("Пинг после обновления", "Ping after refreshing")
    fun pingAfterRefreshSubtitle() = t("Измерять задержку после обновления подписок", "Measure latency after the subscriptions refresh")
    fun pingSubscriptionAfterRefreshTitle() = t("Пинг подписки после её обновления", "Ping a subscription after its refresh")
    fun pingSubscriptionAfterRefreshSubtitle() = t("Измерять задержку серверов обновлённой подписки", "Measure the servers of a subscription that has refreshed")

    // Tunnel
    fun tunnelSettingsTitle() = t("Настройки туннеля", "Tunnel settings")
    /**
     * Stored properties and functions are interleaved in this section; which form a name has
     * decides whether callers write it with parentheses.
     */
    val ruleRoutingTitle = t("Маршрутизация по правилам", "Rule-based routing")
    fun tunnelTitle() = t("Туннель", "Tunnel")
    val ruleRoutingSubtitle = t("Направлять трафик по правилам профиля маршрутизации", "Route traffic by the rules of the routing profile")
    fun tunnelSubtitle() = t("Режим, DNS, фрагментация и мультиплексирование", "Mode, DNS, fragmentation and multiplexing")
    val routingTitle = t("Маршрутизация", "Routing")
    val routingSubtitle = t("Правила для доменов и IP", "Rules for domains and IPs")
    val fragmentationTitle = t("Фрагментация", "Fragmentation")
    val fragmentationSubtitle = t("Делить TLS-приветствие на части", "Split the TLS hello into fragments")
    val muxTitle = t("Мультиплексирование (Mux)", "Multiplexing (Mux)")
    val muxSubtitle = t("Несколько соединений в одном, с настройками XUDP", "Several connections over one, with XUDP settings")
    val sniffTitle = t("Сниффинг", "Sniffing")
    val sniffSubtitle = t("Определять домен по трафику", "Detect the domain from traffic")
    val perAppProxyTitle = t("Прокси для приложений", "Per-app proxy")
    val perAppProxySubtitle = t("Какие приложения идут через прокси", "Which apps go through the proxy")
    val modeTitle = t("Режим", "Mode")
    /**
     * Returns the stored modeTitle.
     */
    fun modeTitle() = modeTitle
    fun customLabel() = t("Свой вариант", "Custom")
    fun customHint() = t("Введите значение", "Enter a value")

    // Per-app proxy
    fun bypassLabel() = t("Обход", "Bypass")
    fun bypassDescription() = t("Выбранные приложения идут мимо VPN", "Selected apps bypass the VPN")
    fun proxyLabel() = t("Прокси", "Proxy")
    fun proxyDescription() = t("Через VPN идут только выбранные приложения", "Only selected apps use the VPN")
    fun searchProcessesLabel() = t("Поиск процессов", "Search processes")
    fun appListHeader() = t("Приложения", "Apps")
    /**
     * Returns a format pattern rather than finished text, because the number sits at the end in
     * Russian and at the start in English. Filled with String.format and 3, it gives "Выбрано: 3"
     * or "3 selected".
     */
    fun selectedCountFormat() = t("Выбрано: %d", "%d selected")
    fun clearSelectionLabel() = t("Сбросить выбор", "Clear selection")
    fun searchPlaceholder() = t("Поиск серверов", "Search servers")
    fun noProcessesFound() = t("Процессы не найдены", "No processes found")

    // Routing
    fun routingDescription() = t(
        "Правила маршрутизации решают, какой трафик идёт через VPN",
        "Routing rules decide which traffic goes through the VPN"
    )
    fun tagDefault() = t("По умолчанию", "Default")
    fun menuEdit() = t("Изменить", "Edit")
    fun menuDuplicate() = t("Дублировать", "Duplicate")
    fun menuDelete() = t("Удалить", "Delete")
    fun menuSetActive() = t("Сделать активным", "Set active")
    fun clearSourceLabel() = t("Очистить ссылку", "Clear link")
    fun geoHint() = t(
        "Файлы GeoIP и GeoSite нужны для правил по странам и доменам",
        "GeoIP and GeoSite files are needed for country and domain rules"
    )
    fun downloadLabel() = t("Скачать", "Download")
    fun downloadingLabel() = t("Загрузка...", "Downloading...")
    fun downloadedLabel() = t("Загружено", "Downloaded")
    fun updateLabel() = t("Обновить", "Update")
    fun profileName() = t("Профиль", "Profile")
    fun profileSubtitle() = t("Профиль маршрутизации", "Routing profile")
    fun profileStatus() = t("Активен", "Active")
    fun profileDetail() = t("Правила не заданы", "No rules")
    fun routesHint() = t("По одному адресу или подсети в строке", "One address or subnet per line")
    fun fillPrivateRangesLabel() = t("Вставить частные диапазоны", "Fill in private ranges")
    /**
     * The example subnet is the same in both languages.
     */
    fun privateRangeExample() = t("192.168.0.0/16", "192.168.0.0/16")

    // Ping, speed and statistics
    fun speedSectionTitle() = t("Скорость", "Speed")
    val pingUrlTitle = t("Адрес проверки пинга", "Ping URL")
    fun pingTitle() = t("Проверка пинга", "Ping test")
    fun pingSubtitle() = t("Адрес и тайм-аут проверки задержки", "Latency test URL and timeout")
    val presetsLabel = t("Готовые адреса", "Presets")
    val timeoutLinkTitle = t("Тайм-аут пинга", "Ping timeout")
    val timeoutLabel = t("Тайм-аут", "Timeout")
    /**
     * The unit is shown next to the timeout value, giving for example "5 сек" or "5 sec".
     */
    val timeoutUnit = t("сек", "sec")
    val infoText = t(
        "Откройте такую ссылку в браузере, ярлыке или скрипте, и INCY выполнит действие",
        "Open such a link from a browser, a shortcut or a script, and INCY does the action"
    )
    fun exclusionsTitle() = t("Исключения", "Exclusions")
    fun excludedRoutesTitle() = t("Исключённые маршруты", "Excluded routes")
    fun excludedRoutesSubtitle() = t("Адреса и подсети в обход VPN", "Addresses and subnets that bypass the VPN")
    fun durationLabel() = t("Время подключения", "Connected time")
    fun speedLabel() = t("Средняя скорость", "Average speed")
    fun totalLabel() = t("Итого", "Total")
    fun noDataLabel() = t("Нет данных", "No data")

    // Desktop and Wi-Fi
    fun desktopSectionTitle() = t("Рабочий стол", "Desktop")
    fun autostartTitle() = t("Запуск с системой", "Start with the system")
    fun autostartSubtitle() = t("Открывать INCY при входе в систему", "Open INCY when you log in")
    fun trayIconTitle() = t("Значок в трее", "Tray icon")
    fun trayIconSubtitle() = t("Показывать значок в системном трее", "Show the icon in the system tray")
    fun closeToTrayTitle() = t("Закрывать в трей", "Close to tray")
    fun closeToTraySubtitle() = t("Кнопка закрытия сворачивает окно в трей", "The close button hides the window to the tray")
    fun wifiTitle() = t("Сеть", "Network")
    fun killSwitchTitle() = t("Блокировка без VPN", "Kill switch")
    fun killSwitchSubtitle() = t("Не пускать трафик мимо, если VPN оборвался", "Block traffic when the VPN drops")
    fun disconnectOnSleepTitle() = t("Отключать при сне", "Disconnect on sleep")
    fun disconnectOnSleepSubtitle() = t("Разрывать VPN, когда компьютер засыпает", "Drop the VPN when the computer sleeps")
    fun allowLanTitle() = t("Доступ к локальной сети", "Allow LAN")
    fun allowLanSubtitle() = t("Локальная сеть идёт мимо VPN", "Local network traffic bypasses the VPN")
    fun lanHotspotTitle() = t("Точка доступа телефона", "LAN hotspot")
    /**
     * The hotspot subnet is written into the text literally and appears in both languages.
     */
    fun lanHotspotSubtitle() = t("Сеть точки доступа (172.20.10.0/28) идёт мимо VPN", "The hotspot network (172.20.10.0/28) bypasses the VPN")
    fun lanThroughVpnTitle() = t("Локальная сеть через VPN", "LAN through the VPN")
    fun lanThroughVpnSubtitle() = t("Частные адреса тоже идут через туннель", "Private addresses also go through the tunnel")
    fun blockSocksUdpTitle() = t("Без UDP на SOCKS", "Block UDP on SOCKS")
    fun blockSocksUdpSubtitle() = t("Локальный SOCKS-прокси принимает только TCP", "The local SOCKS proxy accepts TCP only")
    fun appliedOnConnectHint() = t("Применяется при подключении", "Applied when connecting")
    fun reconnectHint() = t("Изменения действуют после переподключения", "Changes take effect after reconnecting")

    // Logs
    val logsTitle = t("Логи", "Logs")
    fun terminalSectionTitle() = t("Диагностика", "Diagnostics")
    fun tunnelLogsTitle() = t("Логи туннеля", "Tunnel logs")
    fun tunnelLogsSubtitle() = t("Журнал работы ядра и приложения", "Core and app log")

    // URL schemes
    fun urlSchemesTitle() = t("URL-схемы", "URL schemes")
    fun urlSchemesDescription() = t("Ссылки incy:// для управления приложением", "incy:// links that control the app")
    fun connectSection() = t("Подключение", "Connect")
    fun connectSchemeDescription() = t("Подключиться к VPN", "Connect to the VPN")
    fun openSchemeDescription() = t("Открыть окно приложения", "Open the app window")
    fun disconnectSection() = t("Отключение", "Disconnect")
    fun disconnectSchemeDescription() = t("Отключиться от VPN", "Disconnect from the VPN")
    fun closeSchemeDescription() = t("Закрыть приложение", "Close the app")
    /**
     * The rows that describe adding and toggling through links are stored properties, while the
     * connect and disconnect rows above are functions.
     */
    val addTitle = t("Добавление", "Adding")
    val addUrl = t("Добавить сервер или подписку по ссылке", "Add a server or subscription by link")
    val importUrl = t("Импорт конфигурации в base64", "Import a base64 configuration")
    val routingAddUrl = t("Добавить профиль маршрутизации", "Add a routing profile")
    val routingOnAddUrl = t("Добавить и включить профиль маршрутизации", "Add and enable a routing profile")
    val toggleTitle = t("Переключение", "Toggle")
    val toggleUrl = t("Подключить или отключить VPN", "Connect or disconnect the VPN")

    // About
    fun aboutTitle() = t("О программе", "About")
    fun aboutSectionTitle() = t("О приложении", "About the app")
    /**
     * Uses an em dash in Russian and "is" in English.
     */
    fun aboutDescription() = t("INCY — VPN-клиент для компьютера", "INCY is a VPN client for the desktop")
    fun infoSectionTitle() = t("Информация", "Information")
    fun systemInfoTitle() = t("Система", "System")
    fun osNameLabel() = t("ОС", "OS")
    fun osArchLabel() = t("Архитектура", "Architecture")
    fun javaVersionLabel() = t("Версия Java", "Java version")
    fun kotlinVersionLabel() = t("Версия Kotlin", "Kotlin version")
    fun linkRowLabel() = t("Сайт", "Website")
    fun versionSectionTitle() = t("Версия", "Version")
    fun xrayVersionLabel() = t("Версия Xray", "Xray version")
    fun appVersionLabel() = t("Версия приложения", "App version")
    fun buildLabel() = t("Сборка", "Build")
    fun termsLabel() = t("Условия использования", "Terms of use")
    fun privacyLabel() = t("Политика конфиденциальности", "Privacy policy")
    fun licensesLabel() = t("Лицензии", "Licenses")
    fun contactEmailLabel() = t("Написать нам", "Contact us")
    fun recommendedVpnSectionTitle() = t("Рекомендуемый VPN", "Recommended VPN")
    fun recommendedVpnButtonLabel() = t("Перейти", "Open")

    // Onboarding
    fun onboardingText() = t(
        "INCY подключает к серверам ваших подписок. Добавьте подписку или ссылку на сервер и нажмите «Подключить».",
        "INCY connects you to the servers of your subscriptions. Add a subscription or a server link and press Connect."
    )
    fun onboardingStart() = t("Начать", "Start")

    // Routing
    fun routingRulesLabel() = t("Правила", "Rules")
    /**
     * Appends a copy marker to the given name, so "Work" becomes "Work (copy)" or "Work (копия)".
     * Nothing here checks that the result is unique; routingNameTaken is the text for that case.
     */
    fun routingCopyName(name: String) = t("$name (копия)", "$name (copy)")
    fun routingNameRequired() = t("Введите имя профиля", "Enter a profile name")
    fun routingNameTaken() = t("Профиль с таким именем уже есть", "A profile with this name already exists")

    // Settings screens
    fun ipVersionTitle() = t("Версия IP", "IP version")
    fun currentSessionTitle() = t("Текущая сессия", "Current session")
    fun lastConnectionTitle() = t("Последнее подключение", "Last connection")
    fun sentLabel() = t("Отправлено", "Sent")
    fun receivedLabel() = t("Получено", "Received")
    fun socks5AuthTitle() = t("Авторизация SOCKS5", "SOCKS5 authentication")
    fun socks5AuthSubtitle() = t("Логин и пароль для локального прокси", "Username and password for the local proxy")
    fun socks5UsernameLabel() = t("Логин", "Username")
    fun socks5PasswordLabel() = t("Пароль", "Password")
    fun socks5SystemProxyHint() = t("В режиме системного прокси авторизация не действует", "System proxy mode connects without authentication")
    fun modeTunDescription() = t("Весь трафик системы через виртуальный адаптер", "All system traffic through a virtual adapter")
    fun modeSystemProxyDescription() = t("Прокси в настройках системы", "The proxy in the system settings")
    fun modeProxyOnlyDescription() = t("Только локальный прокси, система не меняется", "Only the local proxy; the system is left as it is")
    fun noisesTitle() = t("Шумы", "Noises")
    fun noisesSubtitle() = t("Посылать пакеты-приманки перед данными", "Send decoy packets before data")
    /**
     * Inserts the query verbatim between guillemets in Russian or between double quotes in
     * English, so an empty query gives empty quotes.
     */
    fun noProcessesMatching(query: String) = t("Нет процессов, подходящих под «$query»", "No processes matching \"$query\"")

    // Home and Servers
    fun serverCount(n: Int) = if (russian) ruCount(n, "сервер", "сервера", "серверов") else enCount(n, "server", "servers")
    fun noServerSelected() = t("Сервер не выбран", "No server selected")
    fun otherServers() = t("Серверы без подписки", "Servers without a subscription")
    fun reorderTitle() = t("Порядок подписок", "Order of subscriptions")

    /**
     * Chooses the Russian plural form from the last one or two digits. The 11..14 check must come
     * first: without it, 11 would take the one form through n % 10 == 1, and 12 to 14 would take
     * the few form.
     */
    private fun ruCount(n: Int, one: String, few: String, many: String): String {
        // Worked cases: 1 → one; 3 → few; 11 → 11 % 100 = 11 → many; 21 → 21 % 100 = 21, 21 % 10 =
        // 1 → one; 112 → 112 % 100 = 12 → many; 0 and 5 → many. For negative n, Kotlin's % keeps
        // the sign, so -1 matches none of the ranges and takes many.
        val word = when {
            // Covers 11 to 14 and every number that ends in them, such as 111 or 1012.
            n % 100 in 11..14 -> many
            // Covers 1, 21, 101 and so on; the teens were already removed by the check above.
            n % 10 == 1 -> one
            // Covers numbers ending in 2, 3 or 4 outside the teens, such as 2, 23 or 104.
            n % 10 in 2..4 -> few
            else -> many
        }
        // Returns the number, one space and the chosen word, as in "5 серверов".
        return "$n $word"
    }

    /**
     * Only exactly 1 takes the singular; 0, 2 and any negative number take the plural, as in "0
     * servers".
     */
    private fun enCount(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"
}

