package llc.itdev.incy.domain.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Subscription(
    val id:               String = UUID.randomUUID().toString(),
    val name:             String,
    val customName:       String?   = null,  // Кастомное пользовательское имя
    val profileName:      String?   = null,
    val routingProfileName: String? = null,
    val url:              String,
    val hwid:             String?   = null,
    val isEnabled:        Boolean   = true,
    val lastUpdated:      Long?     = null,
    val updateInterval:   Long?     = null,  // Интервал обновления в мс
    val serversCount:     Int       = 0,
    val userInfo:         SubscriptionUserInfo? = null,  // Информация об использовании трафика
    val supportURL:       String?   = null,  // URL для поддержки
    val webPageURL:       String?   = null,  // URL веб-страницы провайдера
    val announceURL:      String?   = null,  // URL для анонсов
    val announce:         String?   = null,  // Текст объявления
    val createdAt:        Long      = System.currentTimeMillis(),
    val orderIndex:       Int       = 0,      // Порядок сортировки
    @Transient
    val premiumConfig:    SubscriptionConfig?   = null, // Не сериализуется
    @Transient
    val lastSync:         Long?     = null,  // When premiumConfig was last fetched
) {

    /**
     * Возвращает отображаемое имя подписки с приоритетом:
     * customName > profileName > name > частичный URL (первые 30 символов)
     */
    val displayName: String
        get() = when {
            // Empty strings fall through to the next candidate, just like null.
            !customName.isNullOrEmpty() -> customName
            !profileName.isNullOrEmpty() -> profileName
            name.isNotEmpty() -> name
            else -> {
                // Если все остальные пусты, показываем первые 30 символов URL с многоточием
                url.take(30) + "..."
            }
        }

    /**
     * Проверяет, нужно ли обновлять подписку по интервалу.
     * Если интервал не задан - используется дефолтный интервал.
     */
    fun isUpdateDue(defaultInterval: Long): Boolean {
        // A subscription that was never updated is due at once, whatever the interval.
        val lastUpdate = lastUpdated ?: return true
        val interval   = updateInterval ?: defaultInterval
        // The stored interval is used as is, so a value of zero or less makes the subscription
        // always due.
        return System.currentTimeMillis() - lastUpdate >= interval
    }

    /**
     * Проверяет, доступен ли кастомный интервал обновления.
     */
    val hasUpdateInterval: Boolean
        get() = updateInterval != null && updateInterval > 0

    /**
     * Форматирует интервал обновления в читаемый вид.
     * Возвращает null если интервал не задан.
     */
    fun formatUpdateInterval(): String? {
        val intervalMs = updateInterval ?: return null
        // Integer division truncates: 90 minutes gives "1 ч", 47 hours gives "1 д", and 30 000 ms
        // gives "0 мин".
        val hours = intervalMs / (60 * 60 * 1000)
        return when {
            hours >= 24 -> "${hours / 24} д"
            hours > 0   -> "$hours ч"
            else        -> {
                val minutes = intervalMs / (60 * 1000)
                "$minutes мин"
            }
        }
    }

    /**
     * Возвращает URL без фрагмента (#...)
     */
    fun getUrlWithoutFragment(): String = url.substringBefore("#")

    companion object {
        /**
         * Извлекает фрагмент (#...) из URL и возвращает пару (URL без фрагмента, фрагмент).
         * Если фрагмента нет, возвращает (URL, null).
         */
        fun splitFragment(url: String): Pair<String, String?> {
            // limit = 2 splits only at the first '#', so later ones stay in the fragment: "a#b#c"
            // gives ("a", "b#c").
            val parts = url.split("#", limit = 2)
            val urlWithoutFragment = parts[0]
            // A trailing "#" with nothing after it yields a null fragment, the same as no '#' at
            // all.
            val fragment = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
            return urlWithoutFragment to fragment
        }
    }
}
