package llc.itdev.incy.ui.statistics

// Content type for a log line: reads the entry at the index and gives no type.
fun logLineContentType(items: List<String>): (Int) -> Any? = { index ->
    items[index]
    null
}
