/*
 * Looks up a reward or a brand by id in the data processor, returning null for a null id without
 * calling the processor.
 */
package io.veltelor.veltelor.presenter;

import io.veltelor.veltelor.contract.RewardContract.RewardPresenter;
import io.veltelor.veltelor.contract.RewardContract.RewardView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Reward;

public class RewardLookupPresenter implements RewardPresenter {

    private RewardView view;

    private DataProcessor dataProcessor;

    public RewardLookupPresenter(RewardView view, DataProcessor dataProcessor) {
        this.view = view;
        this.dataProcessor = dataProcessor;
    }

    @Override
    public Reward getReward(Long rewardId){
        // Callers must handle null, which a null id always yields.
        return (rewardId != null) ? dataProcessor.getReward(rewardId) : null;
    }

    @Override
    public Brand getBrand(Long brandId){
        return (brandId != null) ? dataProcessor.getBrand(brandId) : null;
    }


}
