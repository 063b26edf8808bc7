/*
 * Holds one report reason string; its getter is named getReportReason, not after the field.
 */
package io.veltelor.veltelor.api.poko.req;

public class ImageReportReason {

    private String reason;

    public ImageReportReason(String reason) {
        this.reason = reason;
    }

    public String getReportReason() {
        return reason;
    }
}
