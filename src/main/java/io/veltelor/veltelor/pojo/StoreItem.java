/*
 * StoreItem maps one store product to a row of the ORMLite table "StoreItems", keyed by productId.
 * Prices, counts and flags are plain columns, while strings and the image list are stored as
 * Java-serialized bytes. The empty constructor serves the ORM on reads, and the longer one sets
 * catalogue fields only.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName="StoreItems")
public class StoreItem implements Serializable {

    /**
     * Primary key for ORMLite lookups and updates; being the id already makes it unique.
     */
    @DatabaseField(id = true)
    public long productId;
    @DatabaseField
    public boolean active;
    @DatabaseField
    public long brandId;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String name;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String brandName;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String logoUrl;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String description;
    @DatabaseField
    public int originalPrice;
    @DatabaseField
    public int discountedPrice;
    @DatabaseField
    public int pointsRequired;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String paymentMethod;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String url;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String expiresAt;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String terms;
    /**
     * The whole list is one serialized column, so it is written and replaced as a unit.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> images;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String discount;
    @DatabaseField
    public int itemsPurchased;
    @DatabaseField
    public int itemsAvailable;
    @DatabaseField
    public long orderId;
    @DatabaseField
    public boolean receiptAvailable;
    @DatabaseField
    public boolean viewedProduct;

    /**
     * ORMLite instantiates rows through this before filling fields.
     */
    public StoreItem(){}

    /**
     * brandName and logoUrl come before name here, unlike the field order. active, expiresAt,
     * itemsPurchased, itemsAvailable, orderId and receiptAvailable keep false, null or 0.
     */
    public StoreItem(long productId, long brandId, String brandName,String logoUrl, String name, String description,
                     int originalPrice, int discountedPrice, int pointsRequired, String paymentMethod,
                     String url, String terms, ArrayList<String> images, String discount, boolean viewedProduct) {
        this.productId = productId;
        this.brandId = brandId;
        this.name = name;
        this.brandName = brandName;
        this.logoUrl = logoUrl;
        this.description = description;
        this.originalPrice = originalPrice;
        this.discountedPrice = discountedPrice;
        this.pointsRequired = pointsRequired;
        this.paymentMethod = paymentMethod;
        this.url = url;
        this.terms = terms;
        this.images = images;
        this.discount = discount;
        this.viewedProduct = viewedProduct;
    }
}
