/*
 * Binds ServerResponse's type parameter to a List of Image, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.Image;

import java.util.List;

public class ImagesModel extends ServerResponse<List<Image>> {

}
