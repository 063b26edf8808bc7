// Stand-in for the Pinterest SDK's PDKCallback (com.pinterest:pdk, not served by any registry
// here). A class, not an interface: the app's subclasses call super.
package com.pinterest.android.pdk;

public class PDKCallback {

    public void onSuccess(PDKResponse response) {
    }

    public void onFailure(PDKException exception) {
    }
}
