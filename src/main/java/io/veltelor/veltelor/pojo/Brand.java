/*
 * Persists one brand record through ORMLite as a row of the Brands table, holding profile text,
 * social links, locations, images, ranking data and store flags. Most fields use
 * DataType.SERIALIZABLE, so ORMLite writes each one as a Java-serialized byte blob rather than a
 * typed column. Only brandId, name, hashtag, pendingImage, opened, unlimitedInviteCode and
 * storeEnabled are native columns that SQL can compare directly. Most getters return an empty
 * string or a fresh empty list instead of null, but getId and getRank unbox their values and need
 * them set. The nested Guideline, Bulletin, ScoreData and RankedPhoto types are the value types
 * stored inside the blob columns.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import io.veltelor.veltelor.poko.Sticker;

import java.util.ArrayList;

@DatabaseTable(tableName = "Brands")
public class Brand implements java.io.Serializable {
    public static final String ID_FIELD_NAME = "brandId";
    public static final String NAME_FIELD_NAME = "name";
    public static final String ABOUT_FIELD_NAME = "about";
    public static final String WEBSITE_FIELD_NAME = "website";
    public static final String FACEBOOK_FIELD_NAME = "facebook";
    public static final String TWITTER_FIELD_NAME = "twitter";
    public static final String INSTAGRAM_FIELD_NAME = "instagram";
    public static final String PINTEREST_FIELD_NAME = "pinterest";
    public static final String FLICKR_FIELD_NAME = "flickr";
    public static final String TUMBLR_FIELD_NAME = "tumblr";
    public static final String PHONE_NUMBER_FIELD_NAME = "phoneNumber";
    public static final String ADDRESSES_FIELD_NAME = "addresses";
    public static final String LATS_FIELD_NAME = "lats";
    public static final String LONGS_FIELD_NAME = "longs";
    public static final String COVER_URL_FIELD_NAME = "coverUrl";
    public static final String LOGO_URL_FIELD_NAME = "logoUrl";
    public static final String WATERMARK_URL_FIELD_NAME = "watermarkUrl";
    public static final String LAST_POST_TIMESTAMP_FIELD_NAME = "lastPostTimestamp";
    public static final String HASHTAG_FIELD_NAME = "hashtag";
    public static final String PENDING_IMAGE_FIELD_NAME = "pendingImage";
    public static final String IMAGES_FIELD_NAME = "images";
    public static final String INSTAGRAM_IMAGES_FIELD_NAME = "instagramImages";
    public static final String RANKS_GUIDE_FIELD_NAME = "ranksGuide";
    public static final String GUIDELINES_FIELD_NAME = "guidelines";
    public static final String SCORE_DATA_FIELD_NAME = "scoreData";
    public static final String DEFAULT_STICKER_FIELD_NAME = "defaultSticker";
    public static final String STICKERS_FIELD_NAME = "stickers";
    public static final String RANK_FIELD_NAME = "rank";
    public static final String IMAGE_TIMER_LENGTH_FIELD_NAME = "imageTimerLength";
    public static final String RANK_PROGRESS_FIELD_NAME = "rankProgress";
    public static final String OPENED_FIELD_NAME = "opened";
    public static final String POINTS_FIELD_NAME = "points";

    /**
     * id = true makes brandId the primary key without generating it, so the caller must set it
     * before the row is created, and two Brands with the same id address the same row.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    public Long brandId;

    @DatabaseField(columnName = NAME_FIELD_NAME)
    public String name;

    /**
     * Stored as a serialized blob even though it is a String, so its contents cannot be matched
     * with SQL comparisons such as LIKE; the same holds for every SERIALIZABLE field in this
     * class.
     */
    @DatabaseField(columnName = ABOUT_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String about;

    @DatabaseField(columnName = WEBSITE_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String website;

    @DatabaseField(columnName = FACEBOOK_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String facebook;

    @DatabaseField(columnName = INSTAGRAM_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String instagram;

    @DatabaseField(columnName = TWITTER_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String twitter;

    @DatabaseField(columnName = PINTEREST_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String pinterest;

    @DatabaseField(columnName = FLICKR_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String flickr;

    @DatabaseField(columnName = TUMBLR_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String tumblr;

    @DatabaseField(columnName = PHONE_NUMBER_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String phoneNumber;

    /**
     * Each list is serialized as one blob, so changing a single element means the whole list is
     * rewritten when the row is updated.
     */
    @DatabaseField(columnName = ADDRESSES_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> addresses;

    @DatabaseField(columnName = LATS_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<Double> lats;

    @DatabaseField(columnName = LONGS_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<Double> longs;

    @DatabaseField(columnName = COVER_URL_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String coverUrl;

    @DatabaseField(columnName = LOGO_URL_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String logoUrl;

    /**
     * Marked deprecated, yet it is still mapped and is still assigned by the full constructor, so
     * it keeps being read and written with the row.
     */
    @Deprecated
    @DatabaseField(columnName = WATERMARK_URL_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String watermarkUrl;

    @DatabaseField(columnName = LAST_POST_TIMESTAMP_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public String lastPostTimestamp;

    @DatabaseField(columnName = HASHTAG_FIELD_NAME)
    public String hashtag;

    /**
     * Primitive boolean, so an unset value reads as false rather than null; opened,
     * unlimitedInviteCode and storeEnabled behave the same way.
     */
    @DatabaseField(columnName = PENDING_IMAGE_FIELD_NAME)
    public boolean pendingImage;

    /**
     * Elements are RankedPhoto inner-class instances, and each one holds a hidden reference to an
     * enclosing Brand. Serializing the list therefore also serializes that Brand, which is why
     * Brand must stay Serializable.
     */
    @DatabaseField(columnName = IMAGES_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<RankedPhoto> images;

    @DatabaseField(columnName = INSTAGRAM_IMAGES_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> instagramImages;

    @DatabaseField(columnName = RANKS_GUIDE_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<String> ranksGuide;

    @DatabaseField(columnName = GUIDELINES_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<Guideline> guidelines;

    @DatabaseField(columnName = SCORE_DATA_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ScoreData scoreData;

    @DatabaseField(columnName = STICKERS_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public ArrayList<Sticker> stickers;

    /**
     * Boxed and nullable here, but getRank unboxes it without a fallback.
     */
    @DatabaseField(columnName = RANK_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public Integer rank;

    @DatabaseField(columnName = IMAGE_TIMER_LENGTH_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public Integer imageTimerLength;

    @DatabaseField(columnName = RANK_PROGRESS_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public Float rankProgress;

    @DatabaseField(columnName = OPENED_FIELD_NAME)
    public boolean opened;

    @DatabaseField(columnName = POINTS_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public Integer points;

    /**
     * Without a columnName, ORMLite uses the field name totalPhotos as the column name; the same
     * applies to each following field that lacks one.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer totalPhotos;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer totalRankWindowPhotos;

    @DatabaseField(columnName = DEFAULT_STICKER_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    public Sticker defaultSticker;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> qualifyingPhotos;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> lifetimePhotos;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> requiredImages;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer rankWindowDays;

    @DatabaseField
    public boolean unlimitedInviteCode;

    @DatabaseField
    public boolean storeEnabled;

    /**
     * ORMLite calls this constructor reflectively when it builds a Brand from a row and then fills
     * in the annotated fields, so loading needs it to exist.
     */
    @SuppressWarnings("unused")
    public Brand() {
        // for ORMLite
    }

    /**
     * Assigns each argument to the field of the same name without copying. The lists are stored by
     * reference, so later changes to a caller's list show up in this Brand.
     */
    public Brand(Long brandId, String name, String about, String website, String facebook, String instagram, String twitter, String pinterest, String flickr, String tumblr, String phoneNumber, ArrayList<String> addresses, ArrayList<Double> lats, ArrayList<Double> longs, String coverUrl, String logoUrl, String watermarkUrl, String lastPostTimestamp, String hashtag, boolean pendingImage, ArrayList<RankedPhoto> images, ArrayList<String> instagramImages, ArrayList<String> ranksGuide, ArrayList<Guideline> guidelines, ScoreData scoreData, Integer rank, Integer imageTimerLength, Float rankProgress, boolean opened, Integer points, Integer totalPhotos, Integer totalRankWindowPhotos, Sticker defaultSticker, ArrayList<Integer> qualifyingPhotos, ArrayList<Integer> lifetimePhotos, ArrayList<Integer> requiredImages, Integer rankWindowDays, boolean unlimitedInviteCode, boolean storeEnabled) {
        this.brandId = brandId;
        this.name = name;
        this.about = about;
        this.website = website;
        this.facebook = facebook;
        this.instagram = instagram;
        this.twitter = twitter;
        this.pinterest = pinterest;
        this.flickr = flickr;
        this.tumblr = tumblr;
        this.phoneNumber = phoneNumber;
        this.addresses = addresses;
        this.lats = lats;
        this.longs = longs;
        this.coverUrl = coverUrl;
        this.logoUrl = logoUrl;
        this.watermarkUrl = watermarkUrl;
        this.lastPostTimestamp = lastPostTimestamp;
        this.hashtag = hashtag;
        this.pendingImage = pendingImage;
        this.images = images;
        this.instagramImages = instagramImages;
        this.ranksGuide = ranksGuide;
        this.guidelines = guidelines;
        this.rank = rank;
        this.imageTimerLength = imageTimerLength;
        this.rankProgress = rankProgress;
        this.opened = opened;
        this.scoreData = scoreData;
        this.points = points;
        this.totalPhotos = totalPhotos;
        this.totalRankWindowPhotos = totalRankWindowPhotos;
        this.defaultSticker = defaultSticker;
        this.qualifyingPhotos = qualifyingPhotos;
        this.lifetimePhotos = lifetimePhotos;
        this.requiredImages = requiredImages;
        this.rankWindowDays = rankWindowDays;
        this.unlimitedInviteCode = unlimitedInviteCode;
        this.storeEnabled = storeEnabled;
    }

    /**
     * Unboxes brandId, so a Brand that has no id yet, for example one made by the no-argument
     * constructor, throws NullPointerException here.
     */
    public long getId() {
        return brandId;
    }

    /**
     * Changing the id of a Brand that already has a row makes the next write by id address a
     * different row.
     */
    public void setId(long id) {
        this.brandId = id;
    }

    /**
     * Returns an empty string instead of null, so callers can display or concatenate the result
     * without a null check; the String getters below follow the same pattern.
     */
    public String getName() {
        return name != null ? name : "";
    }


    /**
     * Unlike the String getters, this has no fallback: a null rank throws NullPointerException
     * during unboxing.
     */
    public int getRank() {
        return rank;
    }

    public String getWebsite() {
        return website != null ? website : "";
    }

    /**
     * For example, addresses = ["A", "B"] returns "A". A null list and an empty list both return
     * "", so get(0) never runs on an empty list.
     */
    public String getFirstAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : "";
    }

    /**
     * When addresses is null, the returned list is new and detached, so adding to it does not
     * change this Brand. When addresses is set, the live field is returned and edits go straight
     * into it. getImages, getRanksGuide and getGuidelines work the same way.
     */
    public ArrayList<String> getAddresses() {
        return addresses != null ? addresses : new ArrayList<>();
    }

    public String getFacebookAddress() {
        return facebook != null ? facebook : "";
    }

    public String getTwitterAddress() {
        return twitter != null ? twitter : "";
    }

    public String getInstagramAddress() {
        return instagram != null ? instagram : "";
    }

    public String getPinterestAddress() {
        return pinterest != null ? pinterest : "";
    }

    public String getFlickrAddress() {
        return flickr != null ? flickr : "";
    }

    public String getTumblrAddress() {
        return tumblr != null ? tumblr : "";
    }

    public String getAbout() {
        return about != null ? about : "";
    }

    public String getPhoneNumber() {
        return phoneNumber != null ? phoneNumber : "";
    }

    public ArrayList<RankedPhoto> getImages() {
        return images != null ? images : new ArrayList<>();
    }

    /**
     * Returns the field as it is, so unlike the neighbouring list getters this can return null.
     */
    public ArrayList<String> getInstagramImages() {
        return instagramImages;
    }

    public void setInstagramImages(ArrayList<String> instagramImages) {
        this.instagramImages = instagramImages;
    }

    public String getHashtag() {
        return hashtag != null ? hashtag : "";
    }

    public ArrayList<String> getRanksGuide() {
        return ranksGuide != null ? ranksGuide : new ArrayList<String>();
    }

    public ArrayList<Guideline> getGuidelines() {
        return guidelines != null ? guidelines : new ArrayList<Guideline>();
    }

    /**
     * Stored inside the guidelines blob together with its nested Bulletin list, so the whole tree
     * is written and read back as one value.
     */
    public class Guideline implements java.io.Serializable {
        public String text;
        public String textColor;
        public String title;
        public String titleColor;
        public ArrayList<Bulletin> bulletins;
    }

    public class Bulletin implements java.io.Serializable {
        public String text;
    }

    /**
     * Kept whole in the scoreData blob; both members are boxed and may be null.
     */
    public class ScoreData implements java.io.Serializable {
        public Integer friend;
        public ArrayList<Integer> image;
    }

    /**
     * rank and imageId are primitives and default to 0 when never assigned, while url may be null.
     */
    public class RankedPhoto implements java.io.Serializable {
        public String url;
        public int rank;
        public long imageId;
    }
}
