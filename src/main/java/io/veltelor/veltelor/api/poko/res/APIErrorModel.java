/*
 * Binds ServerResponse's type parameter to an org.json JSONArray, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import org.json.JSONArray;

public class APIErrorModel extends ServerResponse<JSONArray> {

}
