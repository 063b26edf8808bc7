package io.veltelor.veltelor.contract

interface SettingsContract {

    interface View {
        fun showAlreadyRegistered()
        fun displayError(messageId: Int)
        fun showMessage(email: String?)
        /**
         * The two buttons are enabled independently, so both states must be passed on every call.
         */
        fun setButtonsEnabled(claimGiftcardEnabled: Boolean, verifyEmailEnabled: Boolean)
    }
}
