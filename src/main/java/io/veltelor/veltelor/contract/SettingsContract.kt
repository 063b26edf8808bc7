package io.veltelor.veltelor.contract

interface SettingsContract {

    interface View {
        fun showAlreadyRegistered()
        fun displayError(messageId: Int)
        fun showMessage(message: String?)
        /**
         * The first flag shows the progress bar in place of the Facebook button; when it is false
         * the second flag says whether the button is shown again.
         */
        fun setLoading(loading: Boolean, visible: Boolean)
    }
}
