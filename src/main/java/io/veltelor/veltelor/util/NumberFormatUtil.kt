package io.veltelor.veltelor.util

import java.util.Locale

/**
 * Formats points and prices with a space between each group of three digits, e.g. 12345 becomes
 * "12 345", the same way the screens replace the "," of "%,d" with " ".
 */
object NumberFormatUtil {
    @JvmStatic
    fun formatNumber(number: Number): String = String.format(Locale.US, "%,d", number.toLong()).replace(",", " ")
}
