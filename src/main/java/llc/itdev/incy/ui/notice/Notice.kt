package llc.itdev.incy.ui.notice

/** A message shown to the user for [durationMs]. */
data class Notice(val message: String, val level: NoticeLevel, val durationMs: Long)

enum class NoticeLevel { ERROR }
