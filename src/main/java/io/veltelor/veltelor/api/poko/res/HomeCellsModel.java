/*
 * Binds ServerResponse's type parameter to a List of HomeCell, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.HomeCell;

import java.util.List;

public class HomeCellsModel extends ServerResponse<List<HomeCell>> {

}
