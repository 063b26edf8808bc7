/*
 * Binds ServerResponse's type parameter to a List of Brand, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.Brand;

import java.util.List;

public class BrandsModel extends ServerResponse<List<Brand>> {

}
