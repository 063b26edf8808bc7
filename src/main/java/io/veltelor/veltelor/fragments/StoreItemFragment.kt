/*
 * Shows the detail screen for one store item. A presenter built in onCreate from the storeItemId
 * argument supplies the item and its brand, and onViewCreated wires the back, purchase and website
 * buttons before bindItem fills the views from that data. bindItem picks which buttons show from
 * stock and payment method, swaps the purchase handler when the brand's points fall short, and
 * hands the image list to setupImages, which sizes a square ViewPager and fills it through
 * ImagePagerAdapter. Purchases leave through OnInteractionListener, which the host must implement.
 * The host must also be an AppActivity, since status bar height and transparency are read and set
 * through it.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.card.MaterialCardView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import io.veltelor.veltelor.R
import io.veltelor.veltelor.activities.AppActivity
import io.veltelor.veltelor.url.ImageUrls
import io.veltelor.veltelor.extensions.setOnClickAction
import io.veltelor.veltelor.contract.StoreItemDetailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.StoreItem
import io.veltelor.veltelor.presenter.StoreItemPresenter
import io.veltelor.veltelor.util.DateUtils
import io.veltelor.veltelor.util.UrlHelper
import java.util.Locale

import me.relex.circleindicator.CircleIndicator

class StoreItemFragment : Fragment(), View.OnClickListener, StoreItemDetailContract.View {
    /**
     * The item and brand shown on screen are read from this presenter. It is set in onCreate, so
     * it must not be used earlier.
     */
    private lateinit var mPresenter: StoreItemDetailContract.Presenter
    /**
     * Assigned only in onAttach, from the host context.
     */
    private lateinit var mListener: OnInteractionListener
    /**
     * Rebuilt with the current image list on each setupImages call.
     */
    private lateinit var mAdapter: ImagePagerAdapter

    companion object {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Reveals the container in the host activity that holds this fragment. The ?. calls skip
        // this when the activity or view is absent.
        activity?.findViewById<View>(R.id.fragment_brand_store_item_container)?.visibility = View.VISIBLE

        if (context is OnInteractionListener) {
            mListener = context
        } else {
            // A host without the listener fails at attach time rather than at the first purchase
            // tap.
            throw RuntimeException(context.toString() + " must implement OnInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when there are no arguments. Bundle.getLong gives 0 when arguments exist
        // but lack the key. Either value goes to the presenter unchanged.
        val storeItemId = arguments?.getLong("storeItemId")
        mPresenter = StoreItemPresenter(this, DataProcessor(activity), storeItemId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_store_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as AppActivity).getStatusBarHeight().also {
            // The top padding equals the status bar height, so content starts below the bar.
            view.setPadding(0, it, 0, 0)
        }

        view.findViewById<TextView>(R.id.fragment_store_item_back_button).setOnClickListener {
            // Skips a click that arrives after the fragment is detached, when requireActivity
            // would throw.
            if (isAdded) {
                requireActivity().onBackPressed()
            }
        }

        view.findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).setOnClickAction {
            val storeItem = mPresenter.getStoreItem()
            // Both ids are null if the presenter has no item, and the listener receives them as
            // they are.
            mListener.onPurchaseRequested(storeItem?.productId, storeItem?.brandId)
        }

        view.findViewById<AppCompatButton>(R.id.fragment_store_item_website_button).setOnClickAction {
            val url = mPresenter.getStoreItem()?.url

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(UrlHelper.ensureHttpPrefix(url))

            // The click is registered only after the browser intent has started.
            startActivity(intent)
            mPresenter.registerStoreClick()
        }

        // Binding runs once, synchronously, from whatever the presenter holds when the view is
        // created.
        bindItem(mPresenter.getStoreItem())
    }

    override fun onResume() {
        // The status bar is opaque while this screen is in front, and onPause turns transparency
        // back on for what follows.
        super.onResume()
        (requireActivity() as AppActivity).setStatusBarTransparent(false)
    }

    override fun onPause() {
        super.onPause()
        (requireActivity() as AppActivity).setStatusBarTransparent(true)
    }

    override fun onClick(v: View) {
    }

    /**
     * Fills the inflated views from one item. It returns early when the fragment is detached, so
     * the context and getString calls below have a host.
     */
    private fun bindItem(storeItem: StoreItem?) {
        if (!isAdded) {
            return
        }

        view?.run {
            if (storeItem?.url == null) {
                findViewById<AppCompatButton>(R.id.fragment_store_item_website_button).visibility = View.GONE
            }

            // A null item also lands here, since both sides are then null. A non-null item lands
            // here only when purchased equals available exactly, so a purchased count above
            // available goes to the else branch.
            if (storeItem?.itemsPurchased == storeItem?.itemsAvailable) {
                findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).visibility = View.GONE

                findViewById<AppCompatButton>(R.id.fragment_store_item_out_of_stock_button).visibility = View.VISIBLE

                findViewById<AppCompatButton>(R.id.fragment_store_item_out_of_stock_button).setOnClickListener {
                    showOutOfStockDialog()
                }

                findViewById<LinearLayout>(R.id.fragment_store_item_quantity_and_time_left).visibility = View.GONE
            } else {
                // The !! holds because a null item was already caught by the branch above.
                val remainingItems = storeItem!!.itemsAvailable - storeItem.itemsPurchased

                // For example, 600 available and 50 purchased gives 550 and shows "500+", while 10
                // and 4 shows "6". A negative result matches no case and leaves the text as it
                // was.
                when {
                    remainingItems > 500 ->
                        findViewById<AppCompatTextView>(R.id.fragment_store_item_quantity).text = "500+"
                    remainingItems >= 0 ->
                        findViewById<AppCompatTextView>(R.id.fragment_store_item_quantity).text = remainingItems.toString()
                }
            }

            findViewById<AppCompatTextView>(R.id.fragment_store_item_title).text = storeItem?.name
            findViewById<AppCompatTextView>(R.id.fragment_store_item_original_price).run {
                paintFlags = paintFlags + Paint.STRIKE_THRU_TEXT_FLAG
                // Locale.US fixes the number format whatever the device locale, and any comma in
                // the formatted result becomes a space.
                text = String.format(Locale.US, getString(R.string.store_item_price), storeItem?.originalPrice).replace(",", " ")
            }

            // Only the exact string "points" selects points pricing. Any other value, null
            // included, takes the money branch, which hides the purchase flow and shows the
            // discounted price.
            if (storeItem?.paymentMethod == "points") {
                findViewById<AppCompatTextView>(R.id.fragment_store_item_your_price).run {
                    text = String.format(Locale.US, getString(R.string.store_item_points),
                            storeItem?.pointsRequired).replace(",", " ")
                }
            } else {
                findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).visibility = View.GONE
                findViewById<MaterialCardView>(R.id.fragment_store_item_wallet_layout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.fragment_store_item_quantity_and_time_left).visibility = View.GONE

                findViewById<AppCompatButton>(R.id.fragment_store_item_website_button).run {
                    setBackgroundResource(R.drawable.dynamic_green_button_no_fill)
                    // The context cast would throw on a detached fragment, which the isAdded check
                    // at the top rules out.
                    setTextColor(ContextCompat.getColorStateList(this@StoreItemFragment.context as Context,
                            R.color.dynamic_green_text_color))
                }

                findViewById<AppCompatTextView>(R.id.fragment_store_item_your_price).run {
                    text = String.format(Locale.US, getString(R.string.store_item_price),
                            storeItem?.discountedPrice).replace(",", " ")
                }
            }

            // This is null when the presenter has no brand for this id or that brand's points are
            // null.
            val yourPoints: Int? = mPresenter.getBrand(storeItem?.brandId)?.points

            findViewById<TextView>(R.id.fragment_store_item_not_enough_points).run {
                visibility = View.GONE
            }

            // The button gets its enabled look back before the points check, so a rebind does not
            // keep a state left by disablePurchase.
            findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).alpha = 1f
            findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).isClickable = true

            // Without enough points, tapping purchase shows the warning instead
            if (yourPoints != null && storeItem != null) {
                // For example, 120 points against 150 required replaces the handler set in
                // onViewCreated, so a tap calls disablePurchase instead of the listener.
                if (yourPoints < storeItem.pointsRequired) {
                    findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).setOnClickListener {
                        disablePurchase()
                    }
                }
            }

            // The brand is looked up a second time with the same id to fill the wallet card.
            val brand = mPresenter.getBrand(storeItem?.brandId)

            findViewById<TextView>(R.id.fragment_store_item_wallet_brand_name).text = brand?.name
            findViewById<TextView>(R.id.fragment_store_item_your_points).text = String.format(
                    Locale.US, getString(R.string.store_item_your_points), yourPoints)
                    .replace(",", " ")

            // The logo URL goes through ImageUrls.resolve only when it is non-null, and the grey
            // placeholder shows until the image loads.
            Picasso.get()
                    .load(brand?.logoUrl?.let { ImageUrls.resolve(it) })
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(findViewById<RoundedImageView>(R.id.fragment_store_item_brand_logo))

            findViewById<AppCompatTextView>(R.id.fragment_store_item_time_to_expiration).text =
                    DateUtils.describeRelativeDate(storeItem?.expiresAt)
            findViewById<TextView>(R.id.fragment_store_item_description).text = storeItem?.description
            findViewById<TextView>(R.id.fragment_store_item_tac_text).text = storeItem?.terms

            // A null image list becomes an empty one, which gives a pager with no pages.
            setupImages(storeItem?.images ?: ArrayList())
        }
    }

    private fun setupImages(images: ArrayList<String>) {
        // The screen width comes from the default display. Without an activity, size stays 0 by 0.
        val display: Display? = activity?.windowManager?.defaultDisplay
        val size = Point()
        display?.getSize(size)

        val width = size.x


        // The pager is made square, as tall as the screen is wide.
        view?.findViewById<ViewPager>(R.id.fragment_store_item_view_pager)?.layoutParams = RelativeLayout.LayoutParams(width, width)

        mAdapter = ImagePagerAdapter(images, context)
        view?.findViewById<ViewPager>(R.id.fragment_store_item_view_pager)?.adapter = mAdapter

        // The indicator is attached only when there are at least two images, and left unattached
        // for zero or one.
        if (images.size > 1) {
            view?.findViewById<CircleIndicator>(R.id.fragment_store_item_page_indicator)?.
                    setViewPager(view?.findViewById<ViewPager>(R.id.fragment_store_item_view_pager))
        }
    }

    /**
     * Opened from the out-of-stock button. It has a centered red title and message and a single
     * confirm button.
     */
    fun showOutOfStockDialog() {
        MaterialDialog.Builder(requireContext())
                .title(R.string.store_item_OOS_title)
                .titleColor(ContextCompat.getColor(requireContext(), R.color.red))
                .titleGravity(GravityEnum.CENTER)
                .content(R.string.store_item_OOS_message)
                .contentGravity(GravityEnum.CENTER)
                .contentLineSpacing(1f)
                .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Medium.ttf")
                .positiveText("Ok")
                .show()
    }

    /**
     * Shows the not-enough-points text and dims the purchase button to half opacity. bindItem
     * resets both on the next bind.
     */
    fun disablePurchase() {
        view?.run {
            findViewById<TextView>(R.id.fragment_store_item_not_enough_points).run {
                visibility = View.VISIBLE
            }

            findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).alpha = 0.5f
            findViewById<AppCompatButton>(R.id.fragment_store_item_purchase_button).isClickable = false
        }
    }

    /**
     * One page per image URL. Each URL goes through ImageUrls.resolve before loading.
     */
    private class ImagePagerAdapter(private val images: ArrayList<String>?, private val mContext: Context?) : PagerAdapter() {

        /**
         * The page layout is inflated without a parent, and Picasso loads the image for this
         * position into its ImageView.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(mContext)
            val layout = inflater.inflate(R.layout.store_image_item, null)

            val imageView: ImageView = layout.findViewById(R.id.store_image_item)

            Picasso.get()
                    .load(ImageUrls.resolve(images?.get(position)))
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .into(imageView)

            container.addView(imageView)
            return layout
        }

        override fun getCount(): Int {
            // The page count follows the image list size.
            return images?.size as Int
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // A view matches a page only when it equals the object that instantiateItem returned.
            return `object` == view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the page view when the pager discards that position.
            container.removeView(`object` as View)
        }
    }


    interface OnInteractionListener {

        /**
         * Called from the purchase button with the current item's product and brand ids. Either id
         * may be null.
         */
        fun onPurchaseRequested(productId: Long?, brandId: Long?)
    }
}
