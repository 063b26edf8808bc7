/*
 * Lets the user pick one of two regions and then moves on to the permission check in MainActivity.
 * The two selection flags decide which row is drawn as active and whether Next is enabled. On
 * Next, the chosen region's URL string is saved in shared preferences under SELECTED_REGION, and
 * the button is swapped for a progress bar. The background image is blurred in place once it has
 * been laid out.
 */
package io.veltelor.veltelor.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import jp.wasabeef.blurry.Blurry
import io.veltelor.veltelor.R
import io.veltelor.veltelor.ViewIds
import io.veltelor.veltelor.activities.MainActivity

class SelectRegionFragment : Fragment(), View.OnClickListener {

  /**
   * At most one of these two flags is true, because each region's click handler clears the other
   * flag.
   */
  private var indiaSelected = false
  private var swedenSelected = false

  override fun onCreateView(
    layoutInflater: LayoutInflater,
    viewGroup: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = layoutInflater.inflate(R.layout.fragment_select_region, viewGroup, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    // A null context means the fragment is detached, so no listeners are set up and no blur is
    // applied.
    if (context != null) {

      // This can call requireView because onViewCreated runs only after onCreateView has returned
      // the inflated layout.
      setupRegionClicks()

      view.findViewById<Button>(ViewIds.nextButton).setOnClickListener(this)

      // Blur the background image onto itself once it has been laid out
      view.findViewById<ImageView>(ViewIds.backgroundImage).post {

        Blurry.with(context)
          .radius(50)
          .sampling(5)
          .color(Color.parseColor("#99FFFFFF"))
          .capture(view.findViewById<ImageView>(ViewIds.backgroundImage))
          .into(view.findViewById<ImageView>(ViewIds.backgroundImage))
      }
    }

    super.onViewCreated(view, savedInstanceState)
  }

  private fun setupRegionClicks() {

    requireView().findViewById<RelativeLayout>(ViewIds.indiaLayout).setOnClickListener {

      // This runs before the flag is flipped, so the negation is the new state. Selecting a region
      // enables Next, and tapping the selected region again disables it.
      requireView().findViewById<Button>(ViewIds.nextButton).isEnabled = !indiaSelected

      updateRegionViews(
        !indiaSelected,
        requireView().findViewById(ViewIds.indiaText),
        requireView().findViewById(ViewIds.indiaCheckmark)
      )

      indiaSelected = !indiaSelected

      // This keeps the selection to a single region. For example, if Sweden is selected and India
      // is tapped, India becomes active, Sweden turns grey and Next stays enabled.
      if (swedenSelected) {

        swedenSelected = false

        updateRegionViews(
          false,
          requireView().findViewById(ViewIds.swedenText),
          requireView().findViewById(ViewIds.swedenCheckmark)
        )
      }
    }

    requireView().findViewById<RelativeLayout>(ViewIds.swedenLayout).setOnClickListener {

      requireView().findViewById<Button>(ViewIds.nextButton).isEnabled = !swedenSelected

      updateRegionViews(
        !swedenSelected,
        requireView().findViewById(ViewIds.swedenText),
        requireView().findViewById(ViewIds.swedenCheckmark)
      )

      swedenSelected = !swedenSelected

      if (indiaSelected) {

        indiaSelected = false

        updateRegionViews(
          false,
          requireView().findViewById(ViewIds.indiaText),
          requireView().findViewById(ViewIds.indiaCheckmark)
        )
      }
    }
  }

  /**
   * Colours both the label and the checkmark dark green when active and light grey otherwise.
   */
  private fun updateRegionViews(setActive: Boolean, text: TextView, image: ImageView) {

    if (setActive) {

      text.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkGreen))
      image.setColorFilter(ContextCompat.getColor(requireContext(), R.color.darkGreen))

    } else {

      text.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGrey))
      image.setColorFilter(ContextCompat.getColor(requireContext(), R.color.lightGrey))
    }
  }

  override fun onClick(view: View?) {

    // The fragment is registered as the click listener only for the Next button, and this check
    // confirms that button was the source.
    if (view == requireView().findViewById<Button>(ViewIds.nextButton)) {

      val prefs = activity?.getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE)

      // If neither flag is set, the empty string is what gets saved.
      var region = ""

      if (indiaSelected) {

        region = "https://api.region.example/"
      }
      if (swedenSelected) {

        region = "https://api.region.example/"
      }

      // apply() updates the in-memory preferences at once and writes to disk in the background.
      prefs?.edit()?.putString("SELECTED_REGION", region)?.apply()

      // Nothing in this fragment shows Next again or hides the progress bar.
      requireView().findViewById<Button>(ViewIds.nextButton).visibility = View.GONE
      requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

      (activity as MainActivity).checkInternetPermission()
    }
  }
}
