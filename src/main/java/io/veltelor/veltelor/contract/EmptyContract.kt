/*
 * Declares view and presenter interfaces that have no members.
 */
package io.veltelor.veltelor.contract

interface EmptyContract {

    interface View {

    }

    interface Presenter {

    }
}
