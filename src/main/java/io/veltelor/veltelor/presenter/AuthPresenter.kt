package io.veltelor.veltelor.presenter

import android.Manifest
import android.content.pm.PackageManager
import io.veltelor.veltelor.contract.FragmentRefreshListener
import io.veltelor.veltelor.session.PermissionGate

/**
 * This presenter is responsible of checking 2 things:
 * 1. If the app does not have internet permissions, request them
 * 2. It hands over control to the auth view
 */
class AuthPresenter(
  private val authView: FragmentRefreshListener,
  private var permissionChecker: PermissionGate?
) {

  /**
   * Must run before onDestroy, because permissionChecker is null afterwards and the !! would
   * throw.
   */
  fun onCreate() {
    if (permissionChecker!!.isPermissionMissing(Manifest.permission.INTERNET)) {
      permissionChecker!!.requestInternetPermission()
    }
    else {
      init()
    }
  }

  // Drops the reference to the permission checker
  fun onDestroy() {
    permissionChecker = null
  }

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // The result arrays are empty when the request was cancelled
    if (requestCode == 0 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      init()
    }
  }

  fun init() {
    authView.showFragment(null, false)
  }
}
