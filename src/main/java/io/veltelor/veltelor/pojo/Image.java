/*
 * Stores one image record in the Images table through ORMLite. Two nested strings are kept in a
 * serialized ImageRes blob, and size, timing, status, owner and brand details are held as native
 * columns beside the ids.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "Images")
public class Image implements Serializable {
    /**
     * This primary key is not generated, so imageId must be set before the row is created.
     */
    @DatabaseField(id = true)
    public Long imageId;

    @DatabaseField
    public int imageType;

    @DatabaseField(dataType =  DataType.SERIALIZABLE)
    public ImageRes image;

    @DatabaseField
    public int imageHeight;

    @DatabaseField
    public int imageWidth;

    @DatabaseField
    public String timestamp;

    @DatabaseField
    public String spotlightedTimestamp;

    @DatabaseField
    public Long influence;

    @DatabaseField
    public boolean spotlighted;

    @DatabaseField
    public boolean accepted;

    @DatabaseField
    public String sharedTo;

    @DatabaseField
    public long userId;

    /**
     * Boxed, unlike userId, so brandId can be null; userId is a primitive and reads 0 when it was
     * never set.
     */
    @DatabaseField
    public Long brandId;

    /**
     * User and brand display values are copied into this row itself and stay as written until the
     * row is updated.
     */
    @DatabaseField
    public String userFirstName;

    @DatabaseField
    public String userLastName;

    @DatabaseField
    public long userFacebookId;

    @DatabaseField
    public String userProfilePicture;

    @DatabaseField
    public String brandName;

    @DatabaseField
    public String brandLogoUrl;

    /**
     * Serialized whole into the image column. As a non-static inner class, each instance also
     * carries and serializes its enclosing Image.
     */
    public class ImageRes implements Serializable {
        public String original;
        public String thumbnail;
    }

    public Image() {}

    /**
     * The parameters take imageWidth before imageHeight, the reverse of the field order, so
     * callers must pass the width first. The arguments are stored without copying.
     */
    public Image(Image.ImageRes image, Long imageId, int imageWidth, int imageHeight, String timestamp, String spotlightedTimestamp, Long influence, boolean spotlighted, boolean accepted, String sharedTo, long userId, Long brandId, String userFirstName, String userLastName, long userFacebookId, String userProfilePicture, String brandName, String brandLogoUrl) {
        this.image = image;
        this.imageId = imageId;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.timestamp = timestamp;
        this.spotlightedTimestamp = spotlightedTimestamp;
        this.influence = influence;
        this.spotlighted = spotlighted;
        this.accepted = accepted;
        this.sharedTo = sharedTo;
        this.userId = userId;
        this.brandId = brandId;
        this.userFirstName = userFirstName;
        this.userLastName = userLastName;
        this.userFacebookId = userFacebookId;
        this.userProfilePicture = userProfilePicture;
        this.brandName = brandName;
        this.brandLogoUrl = brandLogoUrl;
    }
}
