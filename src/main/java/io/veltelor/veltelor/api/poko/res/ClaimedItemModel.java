/*
 * Binds ServerResponse's type parameter to a List of ClaimedItem, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.poko.ClaimedItem;

import java.util.List;

public class ClaimedItemModel extends ServerResponse<List<ClaimedItem>> {

}
