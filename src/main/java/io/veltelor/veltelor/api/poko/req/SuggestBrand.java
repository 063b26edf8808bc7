/*
 * Holds one brand name, fixed at construction and read back through getBrandName.
 */
package io.veltelor.veltelor.api.poko.req;

public class SuggestBrand {

    private final String name;

    public SuggestBrand(String name) {
        this.name = name;
    }

    public String getBrandName() {
        return name;
    }
}
