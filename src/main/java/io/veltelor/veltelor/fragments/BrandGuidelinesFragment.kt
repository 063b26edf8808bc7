/*
 * Shows a brand's guidelines as a scrolling list, using the brand id passed in the fragment's
 * arguments. onCreate builds the presenter and the adapter, onViewCreated attaches the adapter to
 * the RecyclerView and then starts the presenter, and results come back through the contract
 * methods showBrand and displayError. showBrand hands three lists to the adapter, which redraws
 * every row. The first row also shows the photo rank guide, and the last row shows a "got it"
 * button that closes the screen through the activity's back action. Errors are passed to the host
 * activity, which onAttach requires to implement ErrorListener.
 */
package io.veltelor.veltelor.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.veltelor.veltelor.R
import io.veltelor.veltelor.contract.BrandDetailContract
import io.veltelor.veltelor.data.DataProcessor
import io.veltelor.veltelor.pojo.Brand
import io.veltelor.veltelor.presenter.BrandPresenter

/**
 * A fragment showing the guidelines of a brand.
 * Activities containing this fragment MUST implement the {@link ErrorListener} interface.
 */
class BrandGuidelinesFragment : Fragment(), BrandDetailContract.View {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so displayError can use
     * it once the fragment is attached.
     */
    private lateinit var listener: ErrorListener
    private lateinit var guidelinesListener: GuidelinesListener
    private lateinit var adapter: GuidelinesAdapter
    private lateinit var presenter: BrandDetailContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without arguments, and getLong
        // returns 0 when the "brandID" key is absent.
        val brandId = requireArguments().getLong("brandID")
        // The activity is attached here because onCreate follows onAttach, so the cast does not
        // meet a null.
        val dataProcessor = DataProcessor(this.activity as Activity)

        // The presenter gets this fragment as its view, which is how showBrand and displayError
        // are reached.
        presenter = BrandPresenter(this, brandId, dataProcessor)

        // One listener instance is shared by every row's click handlers.
        guidelinesListener = object : GuidelinesListener {
            override fun onGotIt() {
                if (this@BrandGuidelinesFragment.isAdded) // only go back while the fragment is still attached to its activity
                    requireActivity().onBackPressed()
            }

        }

        // The adapter is a fragment field, so it and its data outlive the view when the view is
        // destroyed and recreated.
        adapter = GuidelinesAdapter(guidelinesListener)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_brand_guidelines, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The nested scrolling setter is only called on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<RecyclerView>(R.id.fragment_brand_guidelines_list_view).isNestedScrollingEnabled = true
        }

        // Set the adapter
        with(requireView().findViewById<RecyclerView>(R.id.fragment_brand_guidelines_list_view)) {
            // A linear layout manager places the guidelines in a single vertical column.
            layoutManager = LinearLayoutManager(activity)
            // The label is needed because inside `with` the plain name `adapter` refers to the
            // RecyclerView's own property.
            adapter = this@BrandGuidelinesFragment.adapter
        }

        // This runs after the adapter is attached, so data sent to showBrand reaches a list that
        // is already on screen.
        presenter.initialize()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement ErrorListener, attaching throws, so the fragment cannot
        // run without an error sink.
        if (context is ErrorListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * The score list's first three entries and the ranks guide's first four entries are read when
     * the adapter binds row 0.
     */
    override fun showBrand(brand: Brand) {
        val guidelines = brand.guidelines
        val photoScores = brand.scoreData.image
        val ranksGuide = brand.getRanksGuide()
        adapter.setData(guidelines, photoScores, ranksGuide)

    }

    /**
     * Error codes are forwarded unchanged to the host activity.
     */
    override fun displayError(errorCode: Int) {
        listener.displayError(errorCode)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity, which receives the codes from displayError.
     */
    interface ErrorListener {

        fun displayError(errorCode: Int)
    }

    /**
     * Called when the user taps a "got it" control in a row.
     */
    interface GuidelinesListener {
        fun onGotIt()
    }

    companion object {
    }

    /**
     * The listener is nullable, and every call uses a safe call, so a null listener makes the taps
     * do nothing.
     */
    private class GuidelinesAdapter(private val listener: GuidelinesListener?) : RecyclerView.Adapter<GuidelinesAdapter.ViewHolder>() {

        /**
         * The three lists start empty, so getItemCount is 0 and no row is bound until setData
         * runs.
         */
        private var guidelines: List<Brand.Guideline> = ArrayList()
        private var photoScores: List<Int> = ArrayList()
        private var ranksGuide: List<String> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = inflateViewHolder(parent, viewType)

        fun inflateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.guideline_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = guidelines.size

        /**
         * The position is passed to bind because the first and the last rows are drawn
         * differently.
         */
        override fun onBindViewHolder(holder: GuidelinesAdapter.ViewHolder, position: Int) {
            holder.bind(guidelines[position], position)
        }

        /**
         * Stores the given list references as they are and then rebinds every row with
         * notifyDataSetChanged.
         */
        fun setData(guidelines: List<Brand.Guideline>, photoScores: List<Int>, ranksGuide: List<String>) {
            this.guidelines = guidelines
            this.photoScores = photoScores
            this.ranksGuide = ranksGuide
            notifyDataSetChanged()
        }

        /**
         * Hides the bulletin container and all three number and content pairs, so a recycled row
         * keeps no bulletins from its previous item.
         */
        private fun hideBulletinViews(view: View) {
            view.findViewById<LinearLayout>(R.id.guideline_item_bulletins).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.guideline_item_first_bulletin_number).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.guideline_item_first_bulletin_content).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.guideline_item_second_bulletin_number).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.guideline_item_second_bulletin_content).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.guideline_item_third_bulletin_number).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.guideline_item_third_bulletin_content).setVisibility(View.GONE)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * textSize is in pixels and is read from the layout when the holder is created, before
             * any bind changes it. Row 0 restores this size after the holder was bound to another
             * row and set to 18sp.
             */
            private val titleTextSize = itemView.findViewById<TextView>(R.id.guideline_item_title).textSize

            fun bind(item: Brand.Guideline, position: Int) {
                with(itemView) {
                    itemView.findViewById<TextView>(R.id.guideline_item_title).text = item.title
                    itemView.findViewById<TextView>(R.id.guideline_item_content).text = item.text
                    // Color.parseColor throws IllegalArgumentException when titleColor cannot be
                    // parsed.
                    itemView.findViewById<TextView>(R.id.guideline_item_title).setTextColor(Color.parseColor(item.titleColor))
                    // The whole layout and the button both call onGotIt, so either one triggers
                    // it.
                    itemView.findViewById<LinearLayout>(R.id.guideline_item_got_it_layout).setOnClickListener {

                        listener?.onGotIt()

                    }

                    itemView.findViewById<Button>(R.id.guideline_item_got_it_text).setOnClickListener {

                        listener?.onGotIt()
                    }

                    // Row 0 reads photoScores[0], [1] and [2] without a size check, so drawing it
                    // requires at least three scores. Each rank text comes from ranksGuide when
                    // the list is long enough, and otherwise from a string resource. For example,
                    // with two entries, bronze and silver use the list, while gold and not
                    // approved use the resources.
                    if (position == 0) {
                        itemView.findViewById<TextView>(R.id.guideline_item_title).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)

                        // The score is inserted as a format argument into the points string
                        // resource.
                        itemView.findViewById<TextView>(R.id.guideline_item_bronze_rank_points_text).text = context.getString(R.string.brand_guidelines_photo_rank_points, photoScores[0])
                        itemView.findViewById<TextView>(R.id.guideline_item_bronze_rank_points_text).setVisibility(View.VISIBLE)
                        itemView.findViewById<TextView>(R.id.guideline_item_bronze_rank_guide_text).setVisibility(View.VISIBLE)
                        if (!ranksGuide.isEmpty()) {
                            itemView.findViewById<TextView>(R.id.guideline_item_bronze_rank_guide_text).text = ranksGuide[0]
                        } else {
                            itemView.findViewById<TextView>(R.id.guideline_item_bronze_rank_guide_text).text = context.getString(R.string.brand_guidelines_bronze_text)
                        }

                        itemView.findViewById<TextView>(R.id.guideline_item_silver_rank_points_text).text = context.getString(R.string.brand_guidelines_photo_rank_points, photoScores[1])
                        itemView.findViewById<TextView>(R.id.guideline_item_silver_rank_points_text).setVisibility(View.VISIBLE)
                        itemView.findViewById<TextView>(R.id.guideline_item_silver_rank_guide_text).setVisibility(View.VISIBLE)
                        if (ranksGuide.size >= 2) {
                            itemView.findViewById<TextView>(R.id.guideline_item_silver_rank_guide_text).text = ranksGuide[1]
                        } else {
                            itemView.findViewById<TextView>(R.id.guideline_item_silver_rank_guide_text).text = context.getString(R.string.brand_guidelines_silver_text)
                        }

                        itemView.findViewById<TextView>(R.id.guideline_item_gold_rank_points_text).text = context.getString(R.string.brand_guidelines_photo_rank_points, photoScores[2])
                        itemView.findViewById<TextView>(R.id.guideline_item_gold_rank_points_text).setVisibility(View.VISIBLE)
                        itemView.findViewById<TextView>(R.id.guideline_item_gold_rank_guide_text).setVisibility(View.VISIBLE)
                        if (ranksGuide.size >= 3) {
                            itemView.findViewById<TextView>(R.id.guideline_item_gold_rank_guide_text).text = ranksGuide[2]
                        } else {
                            itemView.findViewById<TextView>(R.id.guideline_item_gold_rank_guide_text).text = context.getString(R.string.brand_guidelines_gold_text)
                        }

                        itemView.findViewById<TextView>(R.id.guideline_item_not_approved_rank_guide_text).setVisibility(View.VISIBLE)
                        if (ranksGuide.size >= 4) {
                            itemView.findViewById<TextView>(R.id.guideline_item_not_approved_rank_guide_text).text = ranksGuide[3]
                        } else {
                            itemView.findViewById<TextView>(R.id.guideline_item_not_approved_rank_guide_text).text = context.getString(R.string.brand_guidelines_not_approved_text)
                        }

                        itemView.findViewById<LinearLayout>(R.id.guideline_item_photo_ranks_guide_layout).setVisibility(View.VISIBLE)
                    } else {
                        itemView.findViewById<LinearLayout>(R.id.guideline_item_photo_ranks_guide_layout).setVisibility(View.GONE)
                        // This one-argument overload sets the size in sp, not in pixels.
                        itemView.findViewById<TextView>(R.id.guideline_item_title).setTextSize(18f)
                    }

                    // itemCount is the enclosing adapter's count. When there is only one
                    // guideline, that row shows both the rank guide and the button.
                    if (position == itemCount - 1) {

                        itemView.findViewById<Button>(R.id.guideline_item_got_it_text).setVisibility(View.VISIBLE)

                    } else {
                        itemView.findViewById<Button>(R.id.guideline_item_got_it_text).setVisibility(View.GONE)
                    }

                    // The bulletin views are reset before they are filled. Only the first three
                    // bulletins are shown, and any further ones fall through the `when` with no
                    // effect. With two bulletins, the first and second pairs become visible and
                    // the third pair stays hidden.
                    if (item.bulletins != null) {
                        hideBulletinViews(itemView)
                        itemView.findViewById<LinearLayout>(R.id.guideline_item_bulletins).setVisibility(View.VISIBLE)
                        // This is a 1-based counter that selects which numbered slot a bulletin
                        // fills.
                        var i = 0
                        for (b in item.bulletins) {
                            i += 1
                            when (i) {
                                1 -> {
                                    itemView.findViewById<TextView>(R.id.guideline_item_first_bulletin_number).setVisibility(View.VISIBLE)
                                    itemView.findViewById<TextView>(R.id.guideline_item_first_bulletin_content).setVisibility(View.VISIBLE)
                                    itemView.findViewById<TextView>(R.id.guideline_item_first_bulletin_content).text = b.text
                                }
                                2 -> {
                                    itemView.findViewById<TextView>(R.id.guideline_item_second_bulletin_number).setVisibility(View.VISIBLE)
                                    itemView.findViewById<TextView>(R.id.guideline_item_second_bulletin_content).setVisibility(View.VISIBLE)
                                    itemView.findViewById<TextView>(R.id.guideline_item_second_bulletin_content).text = b.text
                                }
                                3 -> {
                                    itemView.findViewById<TextView>(R.id.guideline_item_third_bulletin_number).setVisibility(View.VISIBLE)
                                    itemView.findViewById<TextView>(R.id.guideline_item_third_bulletin_content).setVisibility(View.VISIBLE)
                                    itemView.findViewById<TextView>(R.id.guideline_item_third_bulletin_content).text = b.text
                                }
                            }
                        }

                    } else {
                        // With no bulletins, the whole bulletin section stays hidden.
                        hideBulletinViews(itemView)
                    }

                }
            }
        }
    }




}
