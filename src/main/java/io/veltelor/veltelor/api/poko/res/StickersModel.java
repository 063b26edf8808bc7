/*
 * Binds ServerResponse to an ArrayList of Sticker, the concrete list type, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.poko.Sticker;

import java.util.ArrayList;

public class StickersModel extends ServerResponse<ArrayList<Sticker>> {

}
