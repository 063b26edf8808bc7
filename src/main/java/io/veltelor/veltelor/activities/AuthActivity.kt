/*
 * Runs the sign-in flow as a single activity that swaps login and one-time-code fragments in one
 * container and reports connectivity changes to the user. A connectivity receiver is registered in
 * onCreate and unregistered in onDestroy. It and onResume both update the shared ConnectionState
 * and show or dismiss a persistent network snackbar. Fragments call back through the listener
 * interfaces, which route to showFragment or to back stack pops. Fragments are always tagged and
 * stacked under their class name. A frosted, blurred background image is shown while the code
 * screens are up and hidden when the user leaves them.
 */
package io.veltelor.veltelor.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.ConnectionState
import io.veltelor.veltelor.contract.FragmentRefreshListener
import io.veltelor.veltelor.fragments.EnterOtpFragment
import io.veltelor.veltelor.fragments.GetOtpFragment
import io.veltelor.veltelor.fragments.LoginFragment
import io.veltelor.veltelor.presenter.AuthPresenter
import io.veltelor.veltelor.session.ActivityPermissionGate
import io.veltelor.veltelor.util.AppUpdateManager
import io.veltelor.veltelor.util.activity.MessageDisplay
import io.veltelor.veltelor.util.activity.SnackbarHost
import io.veltelor.veltelor.util.activity.SnackbarMessenger
import io.veltelor.veltelor.util.activity.SnackbarPresenter
import io.veltelor.veltelor.util.activity.StyledSnackbarPresenter
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import jp.wasabeef.blurry.Blurry
import java.util.HashMap

class AuthActivity : AppCompatActivity(), FragmentRefreshListener,
        EnterOtpFragment.Listener,
        GetOtpFragment.OnInteractionListener,
        LoginFragment.OnFragmentInteractionListener,
        SnackbarHost {

    /**
     * Created in onCreate, so any message call made before then is skipped by the null checks.
     */
    private var messageBar: SnackbarPresenter? = null
    private var errorDisplay: MessageDisplay? = null
    private var analytics: FirebaseAnalytics? = null
    private var presenter: AuthPresenter? = null
    /**
     * Used by showFragment whenever it is passed null.
     */
    private var startFragment: Fragment = LoginFragment()
    /**
     * Maps view ids to views found by findViewCached.
     */
    private val viewCache = HashMap<Int, View?>()
    /**
     * Runs on each connectivity broadcast while registered. A connected network triggers an update
     * check and clears the error bar; otherwise the error bar stays up until the next change.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val cm = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isConnected) {
                AppUpdateManager.checkForAppUpdate(this@AuthActivity)
                ConnectionState.setConnected(true)
                dismissMessage()
            } else {
                ConnectionState.setConnected(false)
                showNetworkError()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        analytics = FirebaseAnalytics.getInstance(this)
        val activity = this@AuthActivity
        // The presenter gets this activity as its view and a permission gate; permission results
        // are forwarded to it below.
        presenter = AuthPresenter(this, ActivityPermissionGate(activity))
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Paired with unregisterReceiver in onDestroy; both must stay in step or the second call
        // throws.
        registerReceiver(broadcastReceiver, intentFilter)
        val container = findViewById<FrameLayout>(R.id.auth_fragment_container)
        messageBar = StyledSnackbarPresenter(baseContext, container)
        errorDisplay = SnackbarMessenger(activity, container)
        if (!ConnectionState.isConnected()) {
            dismissMessage()
        }
        // Runs last, so the snackbar presenters already exist when the presenter first calls back.
        presenter?.onCreate()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the fullscreen flag is set again whenever the activity returns
        // to the front.
        hideSystemUi()
        if (isNetworkConnected) {
            AppUpdateManager.checkForAppUpdate(this)
            dismissMessage()
            ConnectionState.setConnected(true)
        } else {
            showNetworkError()
            ConnectionState.setConnected(false)
        }
        try {
            val image = findViewCached(R.id.activity_auth_frosted_background) as ImageView
            // Posted so the blur runs after layout, when the view has a size. The background view
            // is captured and the blurred, tinted result is drawn back into the same view.
            image.post(Runnable {
                Blurry
                    .with(context)
                    .radius(50)
                    .sampling(5)
                    .color(Color.parseColor("#99FFFFFF"))
                    .capture(findViewCached(R.id.activity_auth_frosted_background) as View)
                    .into(findViewCached(R.id.activity_auth_frosted_background) as ImageView)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
        // Stops connectivity callbacks once the activity is gone.
        unregisterReceiver(broadcastReceiver)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onSaveInstanceState(outState: Bundle) {}
    /**
     * Logs an event named by the caller, with the item and location as text. Nothing is logged if
     * analytics is still null, which is only the case before onCreate.
     */
    fun trackViewClick(location: String?, item: String?, event: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "View clicked: $item")
        bundle.putString(FirebaseAnalytics.Param.LOCATION_ID, "Current view: $location")
        if (analytics != null) {
            analytics!!.logEvent(event, bundle)
        }
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    private val isNetworkConnected: Boolean
        get() {
            val cm = baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = cm.activeNetworkInfo
            return ni != null && ni.isConnected
        }

    /**
     * Forwards the result only to the presenter, without calling super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The tag lookups depend on showFragment tagging each fragment with its class name.
        val enterOtpFragment = supportFragmentManager.findFragmentByTag(EnterOtpFragment::class.java!!.getName())
        // While the code entry screen is visible, back clears the whole stack through
        // onResendClicked and returns without default handling.
        if (enterOtpFragment != null && enterOtpFragment.isVisible) {
            onResendClicked()
            return
        } else if (supportFragmentManager.findFragmentByTag(GetOtpFragment::class.java!!.getName()) != null) {
            val previewImage = findViewCached(R.id.activity_auth_frosted_background) as ImageView?
            previewImage?.visibility = View.INVISIBLE
        }
        super.onBackPressed()
    }

    /**
     * The action bar call is guarded so a failure is only logged and the fullscreen flag is still
     * applied.
     */
    fun hideSystemUi() {
        try {
            val ab = supportActionBar
            ab?.hide()
        } catch (t: Throwable) {
            Log.e("ERROR_LOG", "Error hiding ActionBar")
        }
        val decorView = getWindow().decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Returns the wrapped base context, which the blur in onResume uses as well.
     */
    override fun getContext(): Context {
        return baseContext
    }

    override fun showFragment(fragment: Fragment?, isAddToBackStack: Boolean) {
        var fragment = fragment
        // Null means go back to the start fragment.
        if (fragment == null) {
            fragment = startFragment
        }
        val tag = fragment!!.javaClass.name
        // No transaction is attempted once the manager is destroyed.
        if (supportFragmentManager.isDestroyed) {
            return
        }
        // With flag 0, if an entry named after this class is on the back stack, entries above it
        // are popped and that screen shows again. A pop that happens ends the call without a new
        // transaction.
        if (supportFragmentManager.popBackStackImmediate(tag, 0)) {
            return
        }
        val fragmentTag = fragment!!.javaClass.name
        val trx = supportFragmentManager.beginTransaction()
        trx.replace(R.id.auth_fragment_container, fragment!!, fragmentTag)
        // The back stack entry uses the same class name as the tag, which the pop above and
        // onBackPressed rely on.
        if (isAddToBackStack) {
            trx.addToBackStack(fragment!!.javaClass.name)
        }
        // Allows a commit after the state is saved, so a late callback does not throw.
        trx.commitAllowingStateLoss()
    }

    override fun showNetworkError() {
        if (messageBar != null) {
            // -2: the message stays until it is dismissed
            messageBar!!.showResourceMessage(R.string.error_message_network_short, true, -2)
        }
    }

    fun dismissMessage() {
        if (messageBar != null) {
            messageBar!!.dismiss()
        }
    }

    /**
     * Pushes the code request screen onto the back stack and shows the frosted background behind
     * it.
     */
    override fun onOtpRequested() {
        showFragment(Fragment.instantiate(this, GetOtpFragment::class.java!!.getName()), true)
        val previewImage = findViewCached(R.id.activity_auth_frosted_background) as ImageView
        previewImage!!.visibility = View.VISIBLE
    }

    override fun displayError(stringCode: Int) {
        if (errorDisplay != null) {
            errorDisplay!!.displayError(stringCode)
        }
    }

    override fun onEmailSubmitted(emailAddress: String) {
        val args = Bundle()
        // EnterOtpFragment receives the address under this key.
        args.putString("emailAddress", emailAddress)
        showFragment(Fragment.instantiate(this, EnterOtpFragment::class.java!!.getName(), args), true)
    }

    /**
     * Also called from onBackPressed, so it doubles as "back to start".
     */
    override fun onResendClicked() {
        val fm = getSupportFragmentManager()
        // The count is read once, and one pop of the top entry is queued per entry. For example,
        // with 2 entries both pops are queued, leaving the first fragment.
        for (i in 0 until fm.getBackStackEntryCount()) {
            fm.popBackStack()
        }
        val previewImage = findViewCached(R.id.activity_auth_frosted_background) as ImageView
        previewImage!!.visibility = View.INVISIBLE
    }

    /**
     * Looks up a view once and caches it by id. A null result is stored but treated as a miss, so
     * the next call searches again.
     */
    private fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    companion object
}
