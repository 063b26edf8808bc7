/*
 * Binds ServerResponse to nested Code, whose single boxed Long field is read back through getCode.
 */
package io.veltelor.veltelor.api.poko.res;

public class RedeemRewardModel extends ServerResponse<RedeemRewardModel.Code> {
    public class Code {
        public Long code;

        public Code(Long code) {
            this.code = code;
        }

        public Long getCode() {
            return this.code;
        }
    }
}
