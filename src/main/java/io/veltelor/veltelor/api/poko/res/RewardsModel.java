/*
 * Binds ServerResponse's type parameter to a List of Reward, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.Reward;

import java.util.List;

public class RewardsModel extends ServerResponse<List<Reward>> {

}
