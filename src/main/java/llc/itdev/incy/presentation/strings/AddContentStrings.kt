package llc.itdev.incy.presentation.strings

/**
 * The app's UI text in one language: Russian when [russian] is true, English otherwise.
 * LocalAppStrings makes one per language and picks it by language code. Callers read members as
 * properties, as functions or both, so each member exists in the forms that are used. Both forms
 * give the same text, except `title` and `pingTitle`, whose two forms sit on different screens.
 */
class AddContentStrings(private val russian: Boolean) {
    private fun t(ru: String, en: String) = if (russian) ru else en

    // Common actions
    val save = t("Сохранить", "Save")
    val cancel = t("Отмена", "Cancel")
    fun cancel() = cancel
    fun cancelLabel() = t("Отмена", "Cancel")
    val delete = t("Удалить", "Delete")
    val deleteLabel = t("Удалить", "Delete")
    fun deleteLabel() = deleteLabel
    val editLabel = t("Изменить", "Edit")
    fun editLabel() = editLabel
    val copyLabel = t("Копировать", "Copy")
    val share = t("Поделиться", "Share")
    val refresh = t("Обновить", "Refresh")
    fun refreshLabel() = t("Обновить", "Refresh")
    fun applyLabel() = t("Применить", "Apply")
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
    fun trayConnect() = t("Подключить", "Connect")
    fun trayDisconnect() = t("Отключить", "Disconnect")
    fun trayAutoConnect() = t("Автоподключение", "Auto-connect")
    fun trayShowWindow() = t("Показать окно", "Show window")
    fun trayExit() = t("Выход", "Exit")

    // Servers list: header, row menu and info dialog
    fun title() = t("Серверы", "Servers")
    fun subtitle(servers: Int, subscriptions: Int) =
        if (russian) {
            "${ruCount(servers, "сервер", "сервера", "серверов")} · " +
                ruCount(subscriptions, "подписка", "подписки", "подписок")
        } else {
            "${enCount(servers, "server", "servers")} · ${enCount(subscriptions, "subscription", "subscriptions")}"
        }
    val activeLabel = t("Активен", "Active")
    val inactiveLabel = t("Неактивен", "Inactive")
    fun O() = t("Убрать из избранного", "Remove from favorites")
    fun N() = t("В избранное", "Add to favorites")
    fun w() = t("Переименовать", "Rename")
    fun dh() = t("Изменить", "Edit")
    fun B() = t("Поделиться", "Share")
    fun menuText() = t("Подробнее", "Details")
    val infoLabel = t("Подробнее", "Details")
    fun renameServerTitle() = t("Переименовать сервер", "Rename server")
    fun renameConfirm() = t("Переименовать", "Rename")

    // Adding servers and subscriptions
    fun titleText() = t("Добавить конфигурацию", "Add configuration")
    fun label() = t("Ссылка на сервер или подписку", "Server or subscription link")
    fun hint() = t("Добавить", "Add")
    fun importLabel() = t("Импорт", "Import")
    fun importSubtitle() = t("Вставьте ссылку на сервер или подписку", "Paste a server or subscription link")
    fun qrLabel() = t("QR-код", "QR code")

    // Subscription settings dialog
    val subscriptionSettingsTitle = t("Настройки подписки", "Subscription settings")
    val subscriptionNameLabel = t("Название", "Name")
    val autoUpdateLabel = t("Обновление", "Updates")
    val autoUpdateTitle = t("Автообновление", "Auto-update")
    fun autoUpdateTitle() = autoUpdateTitle
    val autoUpdateDescription = t("Обновлять подписку по расписанию", "Update the subscription on a schedule")
    val linksLabel = t("Ссылки", "Links")
    val helpLinkText = t("Помощь", "Help")
    fun channelLabel() = t("Канал", "Channel")
    fun supportLabel() = t("Поддержка", "Support")

    // Main settings
    fun screenTitle() = t("Настройки", "Settings")
    fun syncSectionTitle() = t("Синхронизация", "Sync")
    fun pushEnabledTitle() = t("Уведомления", "Notifications")
    fun pushEnabledSubtitle() = t("Проверять новости подписки", "Check for subscription news")
    fun darkModeTitle() = t("Тёмная тема", "Dark theme")
    fun darkModeSubtitle() = t("Тёмное оформление интерфейса", "Use dark colors")
    fun compactLayoutTitle() = t("Компактный режим", "Compact mode")
    fun compactLayoutSubtitle() = t("Меньше отступов в списках", "Less spacing in lists")
    fun autoUpdateSubtitle() = t("Обновлять подписки автоматически", "Update subscriptions automatically")
    fun showHintsTitle() = t("Подсказки", "Hints")
    fun showHintsSubtitle() = t("Показывать подсказки в интерфейсе", "Show hints in the interface")
    fun showHintsLockedSubtitle() = t("Включено настройками подписки", "Set by your subscription")
    fun languageTitle() = t("Язык", "Language")
    fun language() = t("Язык", "Language")
    fun languageName() = t("Язык", "Language")
    fun description() = t(
        "Выберите язык интерфейса. «Системный» следует языку ОС.",
        "Choose the interface language. \"System\" follows the OS language."
    )
    fun analyticsTitle() = t("Аналитика", "Analytics")
    fun analyticsSubtitle() = t("Анонимные отчёты об ошибках", "Anonymous error reports")
    fun logLevelHint() = t("Уровень логов", "Log level")
    fun statisticsTitle() = t("Статистика", "Statistics")
    fun statisticsSubtitle() = t("Время и скорость подключений", "Connection time and speed")
    fun sectionTitle() = t("Оформление", "Appearance")
    fun aH() = t("Цветовая тема", "Color theme")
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
    fun eg() = t("Сбросить настройки", "Reset settings")
    fun eh() = t(
        "Все настройки вернутся к значениям по умолчанию. Это действие нельзя отменить.",
        "All settings will return to their defaults. This cannot be undone."
    )
    fun G() = t("Отмена", "Cancel")
    fun warningText() = t("Сбросить", "Reset")

    // Connection, DNS and core
    fun connectionTitle() = t("Подключение", "Connection")
    fun connectionSubtitle() = t("DNS, прокси и тайм-ауты", "DNS, proxy and timeouts")
    fun dnsTitle() = t("DNS", "DNS")
    fun primaryDnsLabel() = t("Основной DNS", "Primary DNS")
    fun secondaryDnsLabel() = t("Резервный DNS", "Secondary DNS")
    fun dnsEnabledTitle() = t("Свой DNS", "Custom DNS")
    fun dnsEnabledSubtitle() = t("Использовать указанные DNS-серверы", "Use the DNS servers above")
    fun hubTitle() = t("Ядро", "Core")
    fun timeoutTitle() = t("Тайм-аут соединения", "Connection timeout")
    fun timeoutDescription() = t("Сколько ждать неактивное соединение", "How long to keep an idle connection")
    fun bufferSizeTitle() = t("Размер буфера, КБ", "Buffer size, KB")
    fun bufferSizeDescription() = t("Буфер передачи данных", "Data transfer buffer")
    fun cacheSizeTitle() = t("Размер кэша, КБ", "Cache size, KB")
    fun cacheSizeDescription() = t("Кэш DNS-ответов", "DNS answer cache")
    fun advancedSettingsTitle() = t("Расширенные настройки", "Advanced settings")
    fun advancedTitle() = t("Расширенные", "Advanced")
    fun advancedSubtitle() = t("Тонкая настройка ядра и сети", "Fine-tune the core and network")
    fun firstOptionTitle() = t("Автоподключение", "Auto-connect")
    fun firstOptionSubtitle() = t("Подключаться при запуске приложения", "Connect when the app starts")
    fun secondOptionTitle() = t("Повтор при сбое", "Retry on failure")
    fun secondOptionSubtitle() = t("Повторять попытку подключения при ошибке", "Try to connect again after an error")
    fun thirdOptionTitle() = t("IPv6", "IPv6")
    fun thirdOptionSubtitle() = t("Пропускать IPv6-трафик через туннель", "Send IPv6 traffic through the tunnel")

    // Tunnel
    fun tunnelSettingsTitle() = t("Настройки туннеля", "Tunnel settings")
    val tunnelTitle = t("Туннель", "Tunnel")
    fun tunnelTitle() = tunnelTitle
    val tunnelSubtitle = t("Направлять весь трафик системы через VPN", "Send all system traffic through the VPN")
    fun tunnelSubtitle() = tunnelSubtitle
    val routingTitle = t("Маршрутизация", "Routing")
    val routingSubtitle = t("Правила для доменов и IP", "Rules for domains and IPs")
    val perAppTitle = t("Приложения", "Per-app")
    val perAppSubtitle = t("Выбор приложений для VPN", "Choose apps for the VPN")
    val udpTitle = t("UDP", "UDP")
    val udpSubtitle = t("Пропускать UDP-трафик через туннель", "Send UDP traffic through the tunnel")
    val sniffTitle = t("Сниффинг", "Sniffing")
    val sniffSubtitle = t("Определять домен по трафику", "Detect the domain from traffic")
    val perAppProxyTitle = t("Прокси для приложений", "Per-app proxy")
    val perAppProxySubtitle = t("Какие приложения идут через прокси", "Which apps go through the proxy")
    val modeTitle = t("Режим", "Mode")
    fun modeTitle() = modeTitle
    fun customLabel() = t("Свой вариант", "Custom")
    fun customHint() = t("Введите значение", "Enter a value")

    // Per-app proxy
    fun bypassLabel() = t("Обход", "Bypass")
    fun bypassDescription() = t("Выбранные приложения идут мимо VPN", "Selected apps bypass the VPN")
    fun proxyLabel() = t("Прокси", "Proxy")
    fun proxyDescription() = t("Через VPN идут только выбранные приложения", "Only selected apps use the VPN")
    fun proxyTitle() = t("Режим прокси", "Proxy mode")
    fun enabledTitle() = t("Включено", "Enabled")
    fun enabledDescription() = t("Использовать прокси для приложений", "Use the proxy for apps")
    fun appListHeader() = t("Приложения", "Apps")
    fun selectedCountFormat() = t("Выбрано: %d", "%d selected")
    fun clearSelectionLabel() = t("Сбросить выбор", "Clear selection")
    fun searchPlaceholder() = t("Поиск приложений", "Search apps")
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
    fun actionLabel() = t("Обновить", "Update")
    fun profileName() = t("Профиль", "Profile")
    fun profileSubtitle() = t("Профиль маршрутизации", "Routing profile")
    fun profileStatus() = t("Активен", "Active")
    fun profileDetail() = t("Правила не заданы", "No rules")
    fun routesHint() = t("По одному адресу или подсети в строке", "One address or subnet per line")
    fun descriptionText() = t("Трафик к этим адресам идёт мимо VPN", "Traffic to these addresses bypasses the VPN")
    fun monospaceText() = t("192.168.0.0/16", "192.168.0.0/16")

    // Ping, speed and statistics
    fun speedSectionTitle() = t("Скорость", "Speed")
    val pingTitle = t("Адрес проверки пинга", "Ping URL")
    fun pingTitle() = t("Проверка пинга", "Ping test")
    fun pingSubtitle() = t("Адрес и тайм-аут проверки задержки", "Latency test URL and timeout")
    val presetsLabel = t("Готовые адреса", "Presets")
    val timeoutLinkTitle = t("Тайм-аут пинга", "Ping timeout")
    val timeoutLabel = t("Тайм-аут", "Timeout")
    val timeoutUnit = t("сек", "sec")
    val infoText = t("Изменения вступят в силу после переподключения", "Changes apply after reconnecting")
    fun shuffleTitle() = t("Случайный сервер", "Random server")
    fun rowTitle() = t("Исключения", "Exclusions")
    fun rowSubtitle() = t("Серверы, которые не участвуют в выборе", "Servers left out of the choice")
    fun durationLabel() = t("Время подключения", "Connected time")
    fun speedLabel() = t("Средняя скорость", "Average speed")
    fun statLabel() = t("Итого", "Total")
    fun statValue() = t("Нет данных", "No data")
    fun leftLabel() = t("Обновить", "Refresh")
    fun rightLabel() = t("Сбросить", "Reset")

    // Desktop and Wi-Fi
    fun desktopSectionTitle() = t("Рабочий стол", "Desktop")
    fun firstDesktopOptionTitle() = t("Запуск с системой", "Start with the system")
    fun firstDesktopOptionSubtitle() = t("Открывать INCY при входе в систему", "Open INCY when you log in")
    fun secondDesktopOptionTitle() = t("Запуск в трее", "Start in tray")
    fun secondDesktopOptionSubtitle() = t("Запускать свёрнутым в системный трей", "Start minimized to the system tray")
    fun thirdDesktopOptionTitle() = t("Закрывать в трей", "Close to tray")
    fun thirdDesktopOptionSubtitle() = t("Кнопка закрытия сворачивает окно в трей", "The close button hides the window to the tray")
    fun wifiTitle() = t("Сети Wi-Fi", "Wi-Fi networks")
    fun toggleOneTitle() = t("Доверенные сети", "Trusted networks")
    fun toggleOneSubtitle() = t("Не включать VPN в доверенных сетях", "Keep the VPN off on trusted networks")
    fun toggleTwoTitle() = t("Открытые сети", "Open networks")
    fun toggleTwoSubtitle() = t("Включать VPN в сетях без пароля", "Turn the VPN on for networks without a password")
    fun toggleThreeTitle() = t("Следить за сетью", "Watch the network")
    fun toggleThreeSubtitle() = t("Управлять VPN при смене сети", "Manage the VPN when the network changes")
    fun toggleFourTitle() = t("Отключать в доверенных", "Disconnect on trusted")
    fun toggleFourSubtitle() = t("Отключать VPN при переходе в доверенную сеть", "Turn the VPN off when joining a trusted network")
    fun toggleFiveTitle() = t("Уведомлять о смене сети", "Network change alerts")
    fun toggleFiveSubtitle() = t("Показывать уведомление при смене сети", "Show a notification when the network changes")
    fun toggleSixTitle() = t("Мобильная точка доступа", "Mobile hotspot")
    fun toggleSixSubtitle() = t("Считать точку доступа телефона доверенной", "Treat a phone hotspot as trusted")
    fun primaryText() = t("Определение сети", "Network detection")
    fun secondaryText() = t("Зависит от возможностей ОС", "Depends on what the OS reports")

    // Logs
    val title = t("Логи", "Logs")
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

    private fun ruCount(n: Int, one: String, few: String, many: String): String {
        val word = when {
            n % 100 in 11..14 -> many
            n % 10 == 1 -> one
            n % 10 in 2..4 -> few
            else -> many
        }
        return "$n $word"
    }

    private fun enCount(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"
}

/** The same strings under the name some screens use. */
typealias AppStrings = AddContentStrings
