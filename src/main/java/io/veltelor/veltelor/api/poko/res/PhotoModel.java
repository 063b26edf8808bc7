/*
 * Binds ServerResponse to nested ImageIdentifier holding a Long imageId; its getter is named
 * getCode yet returns imageId.
 */
package io.veltelor.veltelor.api.poko.res;

public class PhotoModel extends ServerResponse<PhotoModel.ImageIdentifier> {

    public class ImageIdentifier {

        public Long imageId;

        public ImageIdentifier(Long imageId) {
            this.imageId = imageId;
        }

        public Long getCode() {
            return this.imageId;
        }
    }
}
