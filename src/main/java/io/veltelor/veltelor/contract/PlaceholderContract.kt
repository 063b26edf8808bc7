/*
 * Declares an empty nested Callbacks interface with no members.
 */
package io.veltelor.veltelor.contract

interface PlaceholderContract {
    interface Callbacks
}
