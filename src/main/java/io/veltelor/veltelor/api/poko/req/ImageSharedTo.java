/*
 * Holds one sharedTo string, set in the constructor and returned unchanged by its getter.
 */
package io.veltelor.veltelor.api.poko.req;

public class ImageSharedTo {

    private String sharedTo;

    public ImageSharedTo(String sharedTo) {
        this.sharedTo = sharedTo;
    }

    public String getSharedTo() {
        return sharedTo;
    }
}
