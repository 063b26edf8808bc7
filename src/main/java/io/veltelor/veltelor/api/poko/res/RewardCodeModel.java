/*
 * Binds ServerResponse to nested RewardCode, pairing a reward code string with an eligible flag;
 * both fields are public and also exposed through getters.
 */
package io.veltelor.veltelor.api.poko.res;

public class RewardCodeModel extends ServerResponse<RewardCodeModel.RewardCode> {
    public class RewardCode {
        public String rewardCode;
        public boolean eligible;

        public RewardCode(String rewardCode, boolean eligible) {
            this.rewardCode = rewardCode;
            this.eligible = eligible;
        }

        public String getRewardCode() {
            return rewardCode;
        }

        public boolean getEligible() {
            return eligible;
        }
    }
}
