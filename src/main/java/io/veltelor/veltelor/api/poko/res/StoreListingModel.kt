/*
 * Types a server response whose payload is a nested Products holder, so the StoreItem list is
 * reached through its products property.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.pojo.StoreItem

class StoreListingModel: ServerResponse<StoreListingModel.Products>() {

    class Products(
            val products: List<StoreItem>)
}
