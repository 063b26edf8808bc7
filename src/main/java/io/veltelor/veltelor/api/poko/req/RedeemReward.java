/*
 * Pairs a checkout code string with an int brand id; both are set only by the constructor and read
 * through getters.
 */
package io.veltelor.veltelor.api.poko.req;

public class RedeemReward {

    private String checkoutCode;
    private int brandId;

    public RedeemReward(String checkoutCode, int brandId) {
        this.checkoutCode = checkoutCode;
        this.brandId = brandId;
    }

    public String getCheckoutCode() {
        return checkoutCode;
    }

    public int getBrandId() {
        return brandId;
    }
}
