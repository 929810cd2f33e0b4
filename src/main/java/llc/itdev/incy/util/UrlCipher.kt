package llc.itdev.incy.util

/** Subscription URLs and server addresses pass through here before use. */
object UrlCipher {
    // The encoded form is not given anywhere in the code, so no decoder is written: text passes unchanged.
    fun decode(s: String): String = s
}
