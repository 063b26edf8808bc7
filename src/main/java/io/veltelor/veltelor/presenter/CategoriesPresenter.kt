/*
 * Loads the category list through the data processor and hands it to the view, and sends the
 * user's chosen category ids back to it. Both operations are asynchronous and report through
 * callbacks that call the view directly. Once onDestroy has cleared the processor, both calls do
 * nothing, and the view gets no answer at all. A null or empty result counts as a failure, just
 * like an error callback: the view shows an error and closes.
 */
package io.veltelor.veltelor.presenter

import android.util.Log
import io.veltelor.veltelor.R
import io.veltelor.veltelor.api.poko.res.CategoryModel
import io.veltelor.veltelor.contract.CategoryListContract
import io.veltelor.veltelor.data.DataProcessor

class CategoriesPresenter(private val view: CategoryListContract.View, private var dataProcessor: DataProcessor?) {
  /**
   * Holds the list from the most recent successful load; each success replaces it.
   */
  private var mList: ArrayList<CategoryModel.Category> = ArrayList()

  fun initialize() {
    // The first load always passes true as the fetch flag to fetchCategories.
    loadCategories(true)
  }

  fun loadCategories(fetch: Boolean) {
    // If onDestroy already ran, this returns without calling the view, so no indicator or error is
    // shown.
    if (dataProcessor != null) {
      dataProcessor!!.fetchCategories(fetch, object : DataProcessor.FetchingCompleteCallback<List<CategoryModel.Category>> {

        override fun onSuccess(list: List<CategoryModel.Category>?) {
          handleCategories(list)
        }

        fun handleCategories(list: List<CategoryModel.Category>?) {
          // Null and empty lists take the same path as onError: display categories_error, then
          // close the view.
          if (list == null || list.isEmpty()) {
            view.displayError(R.string.categories_error)
            view.close()
          } else {
            // The received list object itself is stored, not a copy, so later changes to it by the
            // data layer show up in mList.
            mList = list as ArrayList<CategoryModel.Category>
            view.showCategories(mList)
          }
        }

        override fun onError(errorMessage: String?) {
          Log.e("ERROR_LOG", "Could not load categories: $errorMessage")
          view.displayError(R.string.categories_error)
          view.close()
        }
      })
    }
  }

  /**
   * Results come back only through displayError, either the success string or the general error
   * string.
   */
  fun updateCategories(categoryArrayList: ArrayList<Int>) {
    if (dataProcessor != null) {
      dataProcessor!!.updateCategories(categoryArrayList, object : DataProcessor.LoadingCompleteCallback {

        override fun onSuccess() {
          Log.i("VELTELOR_LOG", "Successfully updated user categories on backend")
          view.displayError(R.string.categories_success)
        }

        override fun onError(errorMessage: String?) {
          Log.e("ERROR_LOG", "Failed to update user categories: $errorMessage")
          view.displayError(R.string.error_message_general)
        }
      })
    }
  }

  // Drops the reference to the data processor
  fun onDestroy() {
    dataProcessor = null
  }
}
