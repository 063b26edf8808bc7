// Stand-in for the Pinterest SDK's PDKBoard (com.pinterest:pdk, not served by any registry here),
// with the members the app calls.
package com.pinterest.android.pdk;

public class PDKBoard {

    private final String uid;
    private final String name;

    PDKBoard(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
