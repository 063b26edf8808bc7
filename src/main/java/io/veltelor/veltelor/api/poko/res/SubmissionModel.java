/*
 * Binds ServerResponse to nested Url, which groups a url string, a Long imageId, an imageFlagged
 * flag and a flagReason string, all public fields with no getters.
 */
package io.veltelor.veltelor.api.poko.res;

public class SubmissionModel extends ServerResponse<SubmissionModel.Url> {

    public class Url {

        public String url;
        public Long imageId;
        public boolean imageFlagged;
        public String flagReason;

        public Url(String url, Long imageId, boolean imageFlagged, String flagReason) {
            this.url = url;
            this.imageId = imageId;
            this.imageFlagged = imageFlagged;
            this.flagReason = flagReason;
        }
    }
}
