/*
 * A settings row that uses its own layout and wires up a logout button and a version label each
 * time it is bound. The row itself is made unclickable so that only the button reacts. Tapping the
 * button invalidates a SessionManager built from the preference's context.
 */
package io.veltelor.veltelor.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import android.widget.TextView
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.session.SessionManager
import io.veltelor.veltelor.extensions.ViewUtils

class LogoutPreference @JvmOverloads constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int = 0) 
  : Preference(context, attrs, defStyleAttr){

  init {
    // The layout must contain the settingsLogoutButton and settingsAppVersion views, because
    // onBindViewHolder casts both directly.
    layoutResource = R.layout.settings_logout      
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)

    holder.itemView.isClickable = false

    val logoutLayout = holder.itemView.findViewById(ViewIds.settingsLogoutButton) as AppCompatButton
    ViewUtils.setOnClickAction(logoutLayout) {
      SessionManager(context).invalidate()
    }

    val versionName = holder.itemView.findViewById(ViewIds.settingsAppVersion) as TextView
    versionName.text = "1.15.11"

  }

}
