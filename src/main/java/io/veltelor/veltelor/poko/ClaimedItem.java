package io.veltelor.veltelor.poko;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A reward or store item the user has claimed, cached for the claimed-items list. type 0 is a
 * reward voucher (rewardType 0 instant, otherwise limited); other types are store orders.
 */
@DatabaseTable(tableName = "ClaimedItems")
public class ClaimedItem implements Serializable {

    @DatabaseField(id = true)
    public long id;

    @DatabaseField
    public long brandId;

    @DatabaseField
    public String brandName;

    @DatabaseField
    public String itemName;

    @DatabaseField
    public String logoUrl;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<String> images;

    @DatabaseField
    public String expiresAt;

    @DatabaseField
    public boolean expired;

    @DatabaseField
    public int rewardType;

    @DatabaseField
    public int type;

    @DatabaseField
    public String createdAt;
}
