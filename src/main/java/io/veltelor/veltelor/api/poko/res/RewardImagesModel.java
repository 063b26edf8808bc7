/*
 * Binds ServerResponse's type parameter to a List of RewardImage, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.dataclasses.RewardImage;

import java.util.List;

public class RewardImagesModel extends ServerResponse<List<RewardImage>> {

}
