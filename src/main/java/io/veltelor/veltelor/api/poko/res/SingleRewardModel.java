/*
 * Binds ServerResponse to a single Reward rather than a list, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.Reward;

public class SingleRewardModel extends ServerResponse<Reward> {

}
