// Stand-in for the Pinterest SDK's PDKException (com.pinterest:pdk, not served by any registry
// here), with the member the app calls.
package com.pinterest.android.pdk;

public class PDKException extends Exception {

    PDKException(String detailMessage) {
        super(detailMessage);
    }

    public String getDetailMessage() {
        return getMessage();
    }
}
