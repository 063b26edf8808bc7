package io.veltelor.veltelor.util

/**
 * Formats points and prices with a space between each group of three digits, e.g. 12345 becomes
 * "12 345", the same way the screens replace the "," of "%,d" with " ".
 */
object NumberFormatUtil {
    @JvmStatic
    fun formatNumber(number: Number): String = String.format("%,d", number.toLong()).replace(",", " ")
}
