/*
 * Binds ServerResponse to a single Brand rather than a list, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.Brand;

public class SingleBrandModel extends ServerResponse<Brand> {

}
