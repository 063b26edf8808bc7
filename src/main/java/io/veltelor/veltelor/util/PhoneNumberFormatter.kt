package io.veltelor.veltelor.util

/**
 * A phone number as typed into a delivery form, with the selected region it was typed in. The
 * format does not depend on the region.
 */
class PhoneNumberInput(val number: String, val region: String)

/**
 * The number in the form it is sent to the backend, and whether it is a valid number.
 */
class PhoneNumberInfo(val phoneNumber: String, val isValid: Boolean)

/**
 * The delivery forms take a 10-character national number and store it with the "+91" prefix,
 * which they strip again when they show a stored number.
 */
object PhoneNumberFormatter {
    fun formatPhone(number: String): String = "+91$number"

    /**
     * A number typed with its "+91" prefix is read the same as one typed without it.
     */
    fun format(input: PhoneNumberInput): PhoneNumberInfo {
        val national = input.number.removePrefix("+91")
        return PhoneNumberInfo(formatPhone(national), national.length == 10)
    }
}
