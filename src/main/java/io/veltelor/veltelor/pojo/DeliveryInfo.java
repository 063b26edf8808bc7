/*
 * Stores one person's delivery details as a row of the DeliveryInfo table through ORMLite, with
 * every text field kept as a Java-serialized blob and only the two ids as native columns.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "DeliveryInfo")
public class DeliveryInfo implements Serializable {
    /**
     * ORMLite does not generate this primary key, so it must be supplied before the row is
     * created.
     */
    @DatabaseField(id = true)
    public Long deliveryInfoId;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String firstName;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String lastName;

    @DatabaseField(dataType =  DataType.SERIALIZABLE)
    public String birthday;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String email;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String address;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String city;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String postalNumber;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String phoneNumber;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String createdAt;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String updatedAt;

    /**
     * A plain column rather than a blob, so rows can be selected by user in SQL.
     */
    @DatabaseField
    public Long userId;

    /**
     * ORMLite needs this empty constructor to create instances before it fills their fields by
     * reflection.
     */
    public DeliveryInfo() {}

    public DeliveryInfo(Long deliveryInfoId, String firstName, String lastName, String birthday, String email, String address, String city, String postalNumber, String phoneNumber, String createdAt, String updatedAt, Long userId) {
        this.deliveryInfoId = deliveryInfoId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.email = email;
        this.address = address;
        this.city = city;
        this.postalNumber = postalNumber;
        this.phoneNumber = phoneNumber;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.userId = userId;
    }
}
