/*
 * Binds ServerResponse's type parameter to a List of String, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import java.util.List;

public class InviteCodesModel extends ServerResponse<List<String>> {

}
