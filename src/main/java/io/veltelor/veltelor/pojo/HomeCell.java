/*
 * Persists one entry of a home listing to the HomeCells table through ORMLite. The type field
 * decides whether the row stands for a brand or a bucket, and parentBucketID ties it to a parent
 * bucket id. All fields are native columns, so parent, type and rank can be filtered and sorted in
 * SQL.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Home cell showing either a brand or a bucket
 */
@DatabaseTable(tableName = "HomeCells")
public class HomeCell {
    /**
     * Sentinel values for parentBucketID. They are plain longs, and nothing in this class checks a
     * cell's parent against them.
     */
    public static final long ROOT_PARENT_BUCKET_ID = 0;
    public static final long VOID_PARENT_BUCKET_ID = -1;

    /**
     * Values stored in type; getBrandId returns a brand id only when type equals TYPE_BRAND.
     */
    public static final int TYPE_BRAND = 0;
    public static final int TYPE_BUCKET = 1;

    public static final String ID_FIELD_NAME = "id";
    public static final String BRAND_ID_FIELD_NAME = "brandId";
    public static final String NAME_FIELD_NAME = "name";
    public static final String PARENT_FIELD_NAME = "parentBucketID";
    public static final String COVER_URL_FIELD_NAME = "cover";
    public static final String CELL_TYPE_FIELD_NAME = "type";
    public static final String RANK_FIELD_NAME = "rank";

    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    public Long id;

    @DatabaseField(columnName = BRAND_ID_FIELD_NAME)
    public Long brandId;

    @DatabaseField(columnName = NAME_FIELD_NAME)
    public String name;

    @DatabaseField(columnName = COVER_URL_FIELD_NAME)
    public String cover;

    @DatabaseField(columnName = PARENT_FIELD_NAME)
    public Long parentBucketID;

    @DatabaseField(columnName = CELL_TYPE_FIELD_NAME)
    public int type;

    @DatabaseField(columnName = RANK_FIELD_NAME)
    public int rank;

    @SuppressWarnings("unused")
    public HomeCell() {
        // for ORMLite
    }

    /**
     * brandId is a primitive here, so bucket cells still have to pass a number, and getBrandId
     * hides it for them. For example, type = TYPE_BUCKET with brandId = 5 makes getBrandId()
     * return null.
     */
    public HomeCell(long id, long brandId, String name, String cover, Long parentBucketID, int type, int rank) {
        this.id = id;
        this.brandId = brandId;
        this.name = name;
        this.cover = cover;
        this.parentBucketID = parentBucketID;
        this.type = type;
        this.rank = rank;
    }

    /**
     * Unboxes id, so calling this before an id is set throws NullPointerException.
     */
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getBrandId() {
        if (this.type == TYPE_BRAND) {
            return this.brandId;
        } else {
            return null;
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Unboxes parentBucketID, so a cell with no parent value throws NullPointerException here.
     */
    public long getParentId() {
        return this.parentBucketID;
    }

    public void setParentId(long parentId) {
        this.parentBucketID = parentId;
    }

    public String getCoverUrl() {
        return this.cover;
    }

    public void setCoverUrl(String coverUrl) {
        this.cover = coverUrl;
    }

    public int getCellType() {
        return this.type;
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
