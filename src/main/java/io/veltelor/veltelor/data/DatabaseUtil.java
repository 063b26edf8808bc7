/*
 * Scans a brand's ranked photos for the first one whose imageId matches indexOrder's value, and
 * returns it or null.
 */
package io.veltelor.veltelor.data;

import io.veltelor.veltelor.pojo.Brand;

public class DatabaseUtil {
    public static Brand.RankedPhoto getRankedPhotoByIndex(final Brand brand, final Long indexOrder) {
        Brand.RankedPhoto localRankedPhoto = null;
        for(Brand.RankedPhoto rankedPhoto: brand.images) {
            // Unboxes the Long and compares it with ==. The loop stops at the first match, so with
            // duplicate ids the earliest one wins.
            if(rankedPhoto.imageId == indexOrder.longValue()) {
                localRankedPhoto = rankedPhoto;
                break;
            }
        }
        return localRankedPhoto;
    }

}
