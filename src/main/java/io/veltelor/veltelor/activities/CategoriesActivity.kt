/*
 * Lets the user pick categories from a bubble picker and submits them once at least three are
 * chosen. onCreate builds the presenter and calls initialize. The layout is set only when
 * showCategories is called back, or the screen ends through close. Each bubble's title is mapped
 * back to its category so selected ids can be collected. On submit the ids go to the presenter, a
 * preference flag records the choice and the activity finishes. Until showCategories has run,
 * picker lookups return null and the nullable casts in onResume, onPause and onDestroy skip the
 * picker.
 */
package io.veltelor.veltelor.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.ConnectionState
import io.veltelor.veltelor.api.poko.res.CategoryModel
import io.veltelor.veltelor.contract.CategoryListContract
import io.veltelor.veltelor.custom.bubblepicker.BubbleSelectionListener
import io.veltelor.veltelor.custom.bubblepicker.adapter.BubbleAdapter
import io.veltelor.veltelor.custom.bubblepicker.model.BubbleItem
import io.veltelor.veltelor.custom.bubblepicker.rendering.BubblePicker
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.presenter.CategoriesPresenter
import io.veltelor.veltelor.util.activity.SnackbarHost
import io.veltelor.veltelor.util.activity.SnackbarPresenter
import io.veltelor.veltelor.util.activity.StyledSnackbarPresenter
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class CategoriesActivity : AppCompatActivity(), View.OnClickListener, CategoryListContract.View, BubbleSelectionListener, SnackbarHost {

    private lateinit var mSharedStorage: SharedPreferences
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private lateinit var mPresenter: CategoriesPresenter
    /**
     * Category names mapped to categories. Filled in showCategories before the picker listener is
     * set, so selection callbacks always find it initialised.
     */
    private lateinit var mCategories: Map<String, CategoryModel.Category>
    /**
     * Obtained in onCreate and recycled in onDestroy; it must not be read after that.
     */
    private lateinit var colors: TypedArray
    private var messageBar: SnackbarPresenter? = null
    private val viewCache = HashMap<Int, View?>()
    /**
     * Selected ids in selection order, kept in step with picker callbacks; the submit check counts
     * this list.
     */
    private val selectedCategoryIds = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Mode 0 is private mode; the same store receives the categoriesSelected flag on submit.
        mSharedStorage = getSharedPreferences("VeltelorKeyValStore", 0)
        mPresenter = CategoriesPresenter(this, DataProcessor(this))
        colors = resources.obtainTypedArray(R.array.bubble_colors)
        // The content view is not set here; it waits for the presenter's callback.
        mPresenter.initialize()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun trackAction(location: String?, action: String?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Action: $action")
        bundle.putString(FirebaseAnalytics.Param.LOCATION_ID, "Current view: $location")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onResume() {
        super.onResume()
        (findViewCached(R.id.picker) as BubblePicker?)?.onResume()
    }

    /**
     * Errors thrown while pausing the picker, including assertion errors, are dropped so the
     * activity can still pause.
     */
    override fun onPause() {
        super.onPause()
        try {
            (findViewCached(R.id.picker) as BubblePicker?)?.onPause()
        } catch (e: AssertionError) {
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewCached(R.id.activity_categories_button) as Button?)?.setOnClickListener(null)
        // Clears the picker's listener and the button's click listener so neither keeps calling
        // into this activity.
        findViewCached(R.id.picker)?.let {
            val picker = it as BubblePicker? ?: return@let
            picker.listener?.let { picker.setListener(null) }
        }
        mPresenter.onDestroy()
        colors.recycle()
    }

    /**
     * Logged as a no-categories event before finishing.
     */
    override fun close() {
        trackAction("categories", "noCategoriesAvailable")
        finish()
    }

    override fun showCategories(categories: ArrayList<CategoryModel.Category>) {
        val map = LinkedHashMap<String, CategoryModel.Category>()
        // Duplicate names keep only the last category. For example, two categories both named
        // "Art" with ids 4 and 9 would both map to 9.
        for (category in categories) {
            val name = category.name
            map[name] = category
        }
        mCategories = map
        // Fullscreen is set just before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_categories)
        val resources = resources
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        val textView = findViewCached(R.id.activity_categories_veltelor_title) as TextView?
        val typeface = Typeface.createFromAsset(getAssets(), "fonts/Bellico/Bellico.ttf")
        textView!!.typeface = typeface
        val submitButton = findViewCached(R.id.activity_categories_button) as Button?
        submitButton!!.setOnClickListener(this)
        updateSubmitButton(false)
        val container = findViewById<FrameLayout>(R.id.categories_frame)
        messageBar = StyledSnackbarPresenter(baseContext, container)
        // Dismisses any message when the shared state reports no connection.
        if (!ConnectionState.isConnected()) {
            dismissMessage()
        }
        val picker = findViewCached(R.id.picker) as BubblePicker?
        picker!!.setAdapter(object : BubbleAdapter {
            // The size is fixed when the adapter is created.
            private val categoryCount = categories.size
            override fun getTotal(): Int {
                return categoryCount
            }

            // Each call builds a new item and loads the typeface from assets again; all bubbles
            // share one colour.
            override fun getItem(position: Int): BubbleItem {
                val item = BubbleItem()
                item.setTitle(categories[position].name)
                item.setColor(ContextCompat.getColor(context, R.color.green))
                val typeface = Typeface.createFromAsset(assets, "fonts/Poppins/Poppins-Medium.ttf")
                item.setTypeface(typeface)
                item.setTextSize(30f)
                return item
            }
        })
        val width = displayMetrics.widthPixels
        val widthDensity = width / 1000f
        val height = displayMetrics.heightPixels
        val heightDensity = height / 1000f
        // Bubble size shrinks as the screen grows. For example, 1080 by 1920 pixels gives 1.08
        // plus 1.92, so 60 divided by 3.0 gives a size of 20.
        val tempSize = 60.0f / (heightDensity + widthDensity)
        picker!!.setBubbleSize(tempSize.toInt())
        // Scaled by screen density; density 3.0 gives a speed of 2.4.
        picker!!.setSwipeMoveSpeed(density * 0.8f)
        picker!!.setAlwaysSelected(false)
        picker!!.setListener(this)
    }

    override fun displayError(resourceId: Int) {
        Toast.makeText(this, resourceId, Toast.LENGTH_SHORT).show()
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

    override fun getContext(): Context {
        return baseContext
    }

    /**
     * A title missing from the map leaves the id list unchanged; remove drops the first matching
     * id value, not an index.
     */
    override fun onBubbleDeselected(item: BubbleItem) {
        val category = mCategories[item.title]
        if (category != null) {
            selectedCategoryIds.remove(category.id.toInt())
        }
        // One is taken from the picker's count before comparing to 3. For example, a reported 4
        // becomes 3 and keeps the button enabled.
        val picker = findViewCached(R.id.picker) as BubblePicker?
        if (picker!!.selectedItems.size - 1 >= 3) {
            updateSubmitButton(true)
        } else {
            updateSubmitButton(false)
        }
    }

    override fun onBubbleSelected(item: BubbleItem) {
        val category = mCategories[item.title]
        if (category != null) {
            selectedCategoryIds.add(category.id.toInt())
        }
        // Three or more selected bubbles enable submit.
        val picker = findViewCached(R.id.picker) as BubblePicker?
        if (picker!!.selectedItems.size >= 3) {
            updateSubmitButton(true)
        } else {
            updateSubmitButton(false)
        }
    }

    /**
     * A disabled button is shown at 0.7 alpha and an enabled one at full opacity.
     */
    private fun updateSubmitButton(enabled: Boolean) {
        if (enabled) {
            val submitButton = findViewCached(R.id.activity_categories_button) as Button
            submitButton.alpha = 1.0f
            submitButton.isEnabled = true
        } else {
            val submitButton = findViewCached(R.id.activity_categories_button) as Button
            submitButton.alpha = 0.7f
            submitButton.isEnabled = false
        }
    }

    override fun onClick(view: View?) {
        val submitButton = findViewCached(R.id.activity_categories_button) as Button
        // Also checks the id list, so submit does nothing unless three ids were collected,
        // whatever the button state.
        if (view == submitButton && selectedCategoryIds.size >= 3) {
            mPresenter.updateCategories(selectedCategoryIds)
            // Saved asynchronously after the presenter is asked to update; the activity finishes
            // right after.
            mSharedStorage.edit().putBoolean("categoriesSelected", true).apply()
            trackAction("categories", "submit")
            finish()
        }
    }

    /**
     * Caches views by id after the first successful lookup; a null is looked up again, so calls
     * made before the layout is set do not stick.
     */
    private fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }
}
