/*
 * Declares only a view for a category list, which shows CategoryModel.Category entries, closes, or
 * reports an error message id.
 */
package io.veltelor.veltelor.contract

import io.veltelor.veltelor.api.poko.res.CategoryModel

interface CategoryListContract {

    interface View {
        fun showCategories(categories: ArrayList<CategoryModel.Category>)
        fun close()
        fun displayError(messageId: Int)
    }
}
