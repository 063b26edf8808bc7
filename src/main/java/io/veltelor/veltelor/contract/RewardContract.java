/*
 * Declares an empty reward view and a presenter that looks up a Reward or a Brand from a reward
 * id.
 */
package io.veltelor.veltelor.contract;

import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Reward;

public interface RewardContract {
    public interface RewardView {
    }
    public interface RewardPresenter {
        Reward getReward(Long rewardId);

        Brand getBrand(Long rewardId);
    }
}
