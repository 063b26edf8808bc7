/*
 * Persists one order receipt to the Receipt table through ORMLite, keyed by orderId. Most details,
 * including a nested PricePaid and a full DeliveryInfo, are kept as Java-serialized blobs.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "Receipt")
public class Receipt implements Serializable {

    /**
     * Declared long, but the constructor takes an int, so receipts built through that constructor
     * are limited to order ids in int range.
     */
    @DatabaseField(id = true)
    public long orderId;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String orderNumber;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String productName;

    // Price paid in points
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public PricePaid pricePaid;

    @DatabaseField
    public int originalPrice;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String redeemInstructions;

    /**
     * Embedded as a serialized copy rather than a reference to a DeliveryInfo row, so later
     * updates to that table do not reach this receipt.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public DeliveryInfo deliveryInfo;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String description;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String purchaseDate;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String terms;

    @DatabaseField
    public int userId;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> images;


    /**
     * An inner class, so serializing it also serializes the enclosing Receipt; points defaults to
     * 0 when never set.
     */
    public class PricePaid implements Serializable {
        public int points;
    }

    public Receipt() {}

    /**
     * The int orderId is widened to long on assignment, and images and deliveryInfo are stored by
     * reference without copying.
     */
    public Receipt(int orderId, String orderNumber, String productName, PricePaid pricePaid, int originalPrice, String redeemInstructions, DeliveryInfo deliveryInfo, String description, String purchaseDate, String terms, int userId, ArrayList<String> images) {
        this.orderId = orderId;
        this.orderNumber = orderNumber;
        this.productName = productName;
        this.pricePaid = pricePaid;
        this.originalPrice = originalPrice;
        this.redeemInstructions = redeemInstructions;
        this.deliveryInfo = deliveryInfo;
        this.description = description;
        this.purchaseDate = purchaseDate;
        this.terms = terms;
        this.userId = userId;
        this.images = images;
    }
}
