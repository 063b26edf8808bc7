/*
 * Reward maps one reward to a row of the ORMLite table "Reward", keyed by rewardId. Numbers, flags
 * and some strings are plain columns. Fields marked SERIALIZABLE, including the nested
 * AdditionalData and Winners objects, are written as Java-serialized bytes, one column each. The
 * class is Serializable too, so a whole instance can be passed around as one value. All fields are
 * public and are filled either by the ORM through the empty constructor or by the full
 * constructor.
 */
package io.veltelor.veltelor.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName="Reward")
public class Reward implements Serializable {
    /**
     * Plain int codes 0, 1 and 2 with no enum behind them, so an int field holding them accepts
     * any other number as well.
     */
    public static final int USER_PHOTOS_ONLY = 0;
    public static final int USER_AND_PRESELECTED_IMAGES = 1;
    public static final int PRESELECTED_IMAGES_ONLY = 2;

    /**
     * A separate group that reuses 0 to 2, so a bare value does not show which group it belongs
     * to.
     */
    public static final int ONLINE_REDEEM = 0;
    public static final int DELIVERY_REQUIRED = 1;
    public static final int IN_STORE_REDEEM = 2;

    /**
     * Primary key: ORMLite finds, updates and deletes the row by this value, so it has to differ
     * between rewards.
     */
    @DatabaseField(id = true, unique = true)
    public long rewardId;
    @DatabaseField
    public boolean isPublic;
    /**
     * Kept as serialized bytes, like every SERIALIZABLE field here, rather than as a readable text
     * column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String name;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String description;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String hashtag;
    @DatabaseField
    public int type;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String rewardCode;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String cover;
    @DatabaseField
    public long brandId;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String brandName;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String logoUrl;
    /**
     * Serialized whole into one column; as a non-static inner class, each AdditionalData instance
     * is bound to an enclosing Reward.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public AdditionalData additionalData;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Winners winners;
    @DatabaseField
    public String rankRequiredName;
    @DatabaseField
    public int rankRequired;
    @DatabaseField
    public int highestImageRank;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String lastPostTimestamp;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String voucherReceivedOn;
    @DatabaseField
    public String expiresAt;
    @DatabaseField
    public boolean locked;
    @DatabaseField
    public int preSelectedImage;
    @DatabaseField
    public int state;
    @DatabaseField
    public int submissionsMade;
    @DatabaseField
    public int submissionLimit;
    @DatabaseField
    public int userEntries;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String winChance;
    @DatabaseField
    public int redeemOption;
    @DatabaseField
    public String redeemInstructions;
    @DatabaseField
    public boolean viewedReward;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public String referralCode;
    @DatabaseField
    public boolean confirmedDeliveryInfo;

    /**
     * ORMLite creates the instance through this constructor when reading a row, then sets the
     * fields.
     */
    public Reward(){}

    /**
     * Arguments follow field declaration order, and many neighbouring parameters share a type, so
     * swapped arguments still compile.
     */
    public Reward(long rewardId, boolean isPublic, String name, String description, String hashtag, int type, String rewardCode, String cover, long brandId, String brandName, String logoUrl, AdditionalData additionalData, Winners winners, String rankRequiredName, int rankRequired, int highestImageRank, String lastPostTimestamp, String voucherReceivedOn, String expiresAt, boolean locked, int preSelectedImage, int state, int submissionsMade, int submissionLimit, int userEntries, String winChance, int redeemOption, String redeemInstructions, boolean viewedReward, String referralCode, boolean confirmedDeliveryInfo) {
        this.rewardId = rewardId;
        this.isPublic = isPublic;
        this.name = name;
        this.description = description;
        this.hashtag = hashtag;
        this.type = type;
        this.rewardCode = rewardCode;
        this.cover = cover;
        this.brandId = brandId;
        this.brandName = brandName;
        this.logoUrl = logoUrl;
        this.additionalData = additionalData;
        this.winners = winners;
        this.rankRequiredName = rankRequiredName;
        this.rankRequired = rankRequired;
        this.highestImageRank = highestImageRank;
        this.lastPostTimestamp = lastPostTimestamp;
        this.voucherReceivedOn = voucherReceivedOn;
        this.expiresAt = expiresAt;
        this.locked = locked;
        this.preSelectedImage = preSelectedImage;
        this.state = state;
        this.submissionsMade = submissionsMade;
        this.submissionLimit = submissionLimit;
        this.userEntries = userEntries;
        this.winChance = winChance;
        this.redeemOption = redeemOption;
        this.redeemInstructions = redeemInstructions;
        this.viewedReward = viewedReward;
        this.referralCode = referralCode;
        this.confirmedDeliveryInfo = confirmedDeliveryInfo;
    }

    /**
     * A reward whose redeemInstructions is null yields "" here, so callers can show or test the
     * result without a null check.
     */
    public String getHowToRedeem() {
        if (redeemInstructions != null)
            return redeemInstructions;
        return "";
    }

    public class WatermarkData implements Serializable {
        public long id;
        public String url;
    }

    public class SurveyRewardQuestion implements Serializable {
        public String text;
        public ArrayList<String> answers;
        public int type;
    }

    public class AdditionalData implements Serializable {
        public int imageRank;
        public boolean imagePosted;
        public int pointsRewarded;
        public String heading;
        public String guidelines;
        public String photoGuidelines;
        public String terms;
        public String limitations;
        public int rewardsLeft;
        public int numberOfRewards;
        public boolean finished;
        public ArrayList<SurveyRewardQuestion> questions;
        public WatermarkData watermarkData;
        public String timeLeft;
    }

    /**
     * Static, unlike the other nested types, so Winners and Winner can be created and serialized
     * without an enclosing Reward.
     */
    public static class Winners implements Serializable {
        public static class Winner implements Serializable {
            public long userId;
            public String name;
            public String profilePictureUrl;
            public int highestImageRank;
        }

        /**
         * A separate field from the list, so nothing here keeps it equal to winners.size().
         */
        public int totalWinners;
        public ArrayList<Winner> winners;
    }


}
