/*
 * Persists one notification to the Notifications table through ORMLite, keyed by a supplied id.
 * The text, timestamp, type and nested Payload are each stored as a Java-serialized blob.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * User notification
 */
@DatabaseTable(tableName = "Notifications")
public class Notification implements Serializable {

    @DatabaseField(id = true)
    public Long id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String text;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Payload payload;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String timestamp;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String type;

    /**
     * Serialized whole into the payload column. imageRank and points are primitives and read 0
     * when never set, while the other members can be null.
     */
    public class Payload implements Serializable {
        public Long brandId;
        public String brandName;
        public String brandLogoUrl;
        public Long imageId;
        public String imageUrl;
        public Long imageWidth;
        public Long imageHeight;
        public int imageRank;
        public int points;
        public String reason;
  }

    public Notification() {}

    public Notification(Long id, String text, Payload payload, String timestamp, String type) {
        this.id = id;
        this.text = text;
        this.payload = payload;
        this.timestamp = timestamp;
        this.type = type;
    }
}
