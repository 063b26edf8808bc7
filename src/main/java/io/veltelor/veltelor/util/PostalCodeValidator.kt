package io.veltelor.veltelor.util

/**
 * A postal code is valid at exactly 6 characters, the rule the checkout form applies as well.
 */
object PostalCodeValidator {
    fun isValid(postalCode: String): Boolean = postalCode.length == 6
}
