/*
 * User maps one account to a row of the ORMLite table "User", keyed by userId. Profile, rank and
 * point values are plain columns. The nested Settings, social names, followed brand ranks, City
 * and the photo counters are Java-serialized into single columns. The Instagram accessors read and
 * write through the nested social object, and the setter creates that object on first write.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import io.veltelor.veltelor.dataclasses.City;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName="User")
public class User implements Serializable {

    /**
     * Primary key: rows with the same userId stand for the same stored user.
     */
    @DatabaseField(id = true, unique = true)
    public long userId;
    @DatabaseField
    public String firstName;
    @DatabaseField
    public String lastName;
    @DatabaseField
    public String email;
    /**
     * A boxed Long lets a stored row hold no id, but the full constructor takes a primitive long,
     * so an instance built with it always has a value here.
     */
    @DatabaseField
    public Long facebookId;
    @DatabaseField
    public Long instagramId;
    @DatabaseField
    public String profilePictureUrl;
    @DatabaseField
    public int points;
    @DatabaseField
    public int gender;
    @DatabaseField
    public String dob;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public SocialNetworkUserNames social;
    /**
     * Serialized into one column, so City must implement Serializable or the write fails.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public City city;
    @DatabaseField
    public int rank;
    @DatabaseField
    public String rankName;
    @DatabaseField
    public double rankProgress;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Settings settings;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<BrandRank> brandsFollowed;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer totalPhotos;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer totalRankWindowPhotos;
    /**
     * Each of these lists is one serialized column, read and written as a unit.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> qualifyingPhotos;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> lifetimePhotos;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> requiredImages;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Integer rankWindowDays;

    /**
     * ORMLite creates instances through this when reading rows.
     */
    public User(){}

    public User(long userId, String firstName, String lastName, String email, long facebookId, long instagramId,
                String profilePictureUrl, int points, int gender, String dob, SocialNetworkUserNames social, City city,
                int rank, String rankName, double rankProgress, User.Settings settings, ArrayList<BrandRank> brandsFollowed,
                Integer totalPhotos, Integer totalRankWindowPhotos, ArrayList<Integer> qualifyingPhotos,
                ArrayList<Integer> lifetimePhotos, ArrayList<Integer> requiredImages, Integer rankWindowDays) {

        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.facebookId = facebookId;
        this.instagramId = instagramId;
        this.profilePictureUrl = profilePictureUrl;
        this.points = points;
        this.gender = gender;
        this.dob = dob;
        this.social = social;
        this.city = city;
        this.rank = rank;
        this.rankName = rankName;
        this.rankProgress = rankProgress;
        this.settings = settings;
        this.brandsFollowed = brandsFollowed;
        this.totalPhotos = totalPhotos;
        this.totalRankWindowPhotos = totalRankWindowPhotos;
        this.qualifyingPhotos = qualifyingPhotos;
        this.lifetimePhotos = lifetimePhotos;
        this.requiredImages = requiredImages;
        this.rankWindowDays = rankWindowDays;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing User.
     */
    public class Settings implements Serializable {
        public boolean privateAccount;
        public boolean allowSpotlight;
    }

    /**
     * Returns null both when social is missing and when it holds no Instagram name, so callers
     * cannot tell those cases apart.
     */
    public String getInstagramUsername() {
        if (social != null)
            return social.instagram;
        return null;
    }

    public void setInstagramUsername(String username) {
        // The plain new SocialNetworkUserNames() works here because the inner class takes this
        // User as its enclosing instance.
        if (social == null) social = new SocialNetworkUserNames();
        // An empty name is stored as null: setInstagramUsername("") followed by
        // getInstagramUsername() returns null, the same as never setting one.
        if (username != null && !username.isEmpty())
            social.instagram = username;
        else
            social.instagram = null;
    }

    public class SocialNetworkUserNames implements Serializable {
        public String twitter;
        public String instagram;
        public String tumblr;
        public String facebook;
        public String pinterest;
        public String flickr;
    }

    /**
     * Pairs a brandId with a rank, rank name and point count; brandsFollowed holds a list of
     * these.
     */
    public class BrandRank implements Serializable {
        public long brandId;
        public int rank;
        public String rankName;
        public int points;
    }
}
