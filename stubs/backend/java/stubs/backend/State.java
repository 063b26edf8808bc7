// Stand-in for the app's backend, which can't be had: its in-memory state, seeded from seed.json.
package stubs.backend;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Everything the stand-in knows. Tests may read it through BackendServer.state(); hold the
 * BackendServer's lock (synchronize on this object) while reading, since requests change it.
 * Times are epoch milliseconds; the seed gives them relative to the start ("daysAgo",
 * "expiresInDays") so the data never goes stale.
 */
public final class State {
    /**
     * Membership ranks on the app's scale (BrandFragment, RankInfoFragment, ProfileFragment), named
     * by index: 0 a member with no post, 1 posted but unranked, 2 to 5 Bronze, Silver, Gold and
     * Diamond. Photos earn up to Gold; Diamond is only given (a stored rank).
     */
    public static final String[] RANK_NAMES = {"Member", "Unranked", "Bronze", "Silver", "Gold", "Diamond"};
    public static final int UNRANKED = 1, BRONZE = 2, GOLD = 4;
    /** Membership rank of a user with no membership and no pending request. */
    public static final int NOT_MEMBER = -2;
    /** Membership rank while a join request waits for the brand. */
    public static final int PENDING = -1;

    public static final class User {
        public long id;
        public String email, firstName = "", lastName = "", dob, profilePicture;
        public int gender;
        public Long cityId, facebookId, instagramId;
        /** "email" or "facebook": how the account was first created. */
        public String registeredWith = "email";
        public String facebookToken, firebaseToken, instagramToken;
        public Integer twitterFollowers, twitterFollowing;
        public Social social = new Social();
        public Settings settings = new Settings();
        public List<Long> categories = new ArrayList<>();
        public List<Membership> memberships = new ArrayList<>();
        public Delivery delivery;
    }

    public static final class Social {
        public String twitter, instagram, tumblr, facebook, pinterest, flickr;
    }

    public static final class Settings {
        public boolean privateAccount;
        public boolean allowSpotlight = true;
    }

    public static final class Membership {
        public long brandId;
        /** -1 pending request, else a rank on the app's scale (RANK_NAMES) that photos can only raise. */
        public int rank;
        public int points;
        public boolean opened;
        public List<String> usedInviteCodes = new ArrayList<>();
    }

    public static final class Brand {
        public long id;
        public String name, about, website, facebook, instagram, twitter, pinterest, flickr, tumblr, phoneNumber;
        public List<String> addresses = new ArrayList<>();
        public List<Double> lats = new ArrayList<>(), longs = new ArrayList<>();
        public String cover, logo, watermark, hashtag;
        /** Joining needs a valid invite code; a plain request only waits. */
        public boolean inviteOnly, unlimitedInviteCode, storeEnabled;
        /** Codes the brand hands out itself, usable by anyone. */
        public List<String> inviteCodes = new ArrayList<>();
        public int imageTimerLength, rankWindowDays = 30, friendPoints = 50;
        public List<Integer> requiredImages = new ArrayList<>(List.of(3, 2, 1));
        public List<Integer> imagePoints = new ArrayList<>(List.of(10, 25, 50));
        public List<String> ranksGuide = new ArrayList<>();
        public List<Guideline> guidelines = new ArrayList<>();
        public Long defaultStickerId;
    }

    public static final class Guideline {
        public String title, titleColor = "#222222", text, textColor = "#555555";
        public List<String> bulletins = new ArrayList<>();
    }

    public static final class HomeCell {
        public long id;
        public Long brandId;
        public String name, cover;
        public long parentBucketID;
        /** 0 brand, 1 bucket. */
        public int type;
    }

    public static final class Category {
        public long id;
        public String name;
    }

    public static final class City {
        public long id;
        public String name, alias;
        public boolean highlighted;
    }

    public static final class Sticker {
        public long id, brandId;
        public String url;
    }

    public static final class Reward {
        public long id, brandId;
        /** 0 instant, 1 limited, 2 survey. */
        public int type;
        public boolean isPublic;
        public String name, description, hashtag, cover, rankRequiredName, redeemInstructions;
        /** rankRequired is a membership rank (RANK_NAMES). */
        public int rankRequired, submissionLimit, preSelectedImage, redeemOption, numberOfRewards, pointsRewarded;
        public String heading, guidelines, photoGuidelines, terms, limitations;
        /** The 4-character code staff enter when the reward is redeemed in store (redeemOption 2). */
        public String checkoutCode;
        /** Voucher codes handed out in order; when none are left, codes are made as codePrefix + random. */
        public List<String> codes = new ArrayList<>();
        public String codePrefix = "V";
        public List<Question> questions = new ArrayList<>();
        public Long watermarkId;
        public String watermarkUrl;
        /** Winners of a limited reward, in order. */
        public List<Long> winners = new ArrayList<>();
        public Double expiresInDays;
        public long expiresAt;
        public Set<Long> viewers = new HashSet<>();
    }

    public static final class Question {
        public String text;
        /** 0 free text, 1 choice among answers. */
        public int type;
        public List<String> answers = new ArrayList<>();
    }

    public static final class RewardImage {
        public long id, rewardId;
        public String description, url;
    }

    public static final class Product {
        public long id, brandId;
        public String name, description, paymentMethod = "points", url, terms, discount, redeemInstructions;
        public int originalPrice, discountedPrice, pointsRequired, stock, sold;
        public boolean active = true;
        public List<String> images = new ArrayList<>();
        public Double expiresInDays;
        public Long expiresAt;
        public Set<Long> viewers = new HashSet<>();
    }

    public static final class Image {
        public long id, userId, brandId;
        public Long rewardId;
        public String url, sharedTo = "00000000", geolocation, caption, location, hashtag, inviteCode, contentType;
        public int width = 1080, height = 1080;
        /** The tier the scores gave: 0 none yet, 1 Bronze, 2 Silver, 3 Gold; the app is sent photoRank. */
        public int rank;
        public boolean spotlighted, accepted = true, posted = true, deleted, preSelected;
        public Integer preSelectedId;
        public List<Long> stickers = new ArrayList<>();
        public List<Report> reports = new ArrayList<>();
        public Map<Long, Integer> scores = new TreeMap<>();
        public Double daysAgo, spotlightedDaysAgo;
        public long timestamp;
        public Long spotlightedAt;
        /** The uploaded file; not part of the seed. */
        public transient byte[] bytes;
    }

    public static final class Report {
        public long userId;
        public String reason;
        public long at;
    }

    public static final class Notification {
        public long id, userId;
        public String type, text, reason;
        public Long brandId, imageId;
        /** imageRank is a photoRank. */
        public int imageRank, points;
        public boolean read;
        public Double daysAgo;
        public long at;
    }

    public static final class Claim {
        public long rewardId, userId;
        public String code;
        public Double daysAgo;
        public long claimedAt;
        public Long redeemedAt;
        public boolean deliveryConfirmed;
        public Delivery delivery;
        public List<Answer> answers;
    }

    public static final class Answer {
        public String text;
        public int type;
    }

    public static final class Order {
        public long id, userId, productId, brandId;
        public String orderNumber;
        public int points;
        public Delivery delivery;
        public Double daysAgo;
        public long at;
    }

    public static final class Delivery {
        public Long id;
        public String firstName, lastName, birthday, email, address, city, postalNumber, phoneNumber;
        public long createdAt, updatedAt;
    }

    public static final class JoinRequest {
        public long id, brandId, userId;
        public String message, inviteCode;
        public List<String> instagramImages;
        public long at;
    }

    public static final class Suggestion {
        public long userId, at;
        public String name;
    }

    public static final class InstagramAccount {
        public String username;
        public int followers, following, posts;
    }

    public static final class Otp {
        public String email, code;
        public long sentAt, expiresAt;
        public int attempts;
        /** Set once the code logged someone in, or after five wrong tries. */
        public boolean used;
    }

    /** Someone who posted for a limited reward with another user's referral code. */
    public static final class Referral {
        public long rewardId, referrerId, userId, imageId;
    }

    public List<User> users = new ArrayList<>();
    public List<Brand> brands = new ArrayList<>();
    public List<HomeCell> homeCells = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    public List<City> cities = new ArrayList<>();
    public List<Sticker> stickers = new ArrayList<>();
    public List<Reward> rewards = new ArrayList<>();
    public List<RewardImage> rewardImages = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Image> images = new ArrayList<>();
    public List<Notification> notifications = new ArrayList<>();
    public List<Claim> claims = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<InstagramAccount> instagramAccounts = new ArrayList<>();
    public List<JoinRequest> joinRequests = new ArrayList<>();
    public List<Suggestion> suggestions = new ArrayList<>();
    public List<Referral> referrals = new ArrayList<>();
    /** Every OTP "mailed", in order: the mail stand-in. */
    public List<Otp> mail = new ArrayList<>();
    /** View, click and open counts, keyed e.g. "rewardView:104", "productClick:501", "brandOpened:1". */
    public Map<String, Integer> counters = new TreeMap<>();
    /** Method and path of every request served, in order. */
    public List<String> requestLog = new ArrayList<>();

    // ---------------------------------------------------------------- loading

    static State load(Path seed) throws IOException {
        State s = new Gson().fromJson(Files.readString(seed, StandardCharsets.UTF_8), State.class);
        long now = System.currentTimeMillis();
        for (Reward r : s.rewards) r.expiresAt = now + Math.round((r.expiresInDays == null ? 30 : r.expiresInDays) * Util.DAY);
        for (Product p : s.products) if (p.expiresInDays != null) p.expiresAt = now + Math.round(p.expiresInDays * Util.DAY);
        for (Image i : s.images) {
            i.timestamp = now - ago(i.daysAgo);
            if (i.spotlighted) i.spotlightedAt = now - ago(i.spotlightedDaysAgo != null ? i.spotlightedDaysAgo : i.daysAgo);
        }
        for (Notification n : s.notifications) n.at = now - ago(n.daysAgo);
        for (Claim c : s.claims) c.claimedAt = now - ago(c.daysAgo);
        for (Order o : s.orders) o.at = now - ago(o.daysAgo);
        for (User u : s.users) if (u.delivery != null) {
            u.delivery.createdAt = u.delivery.updatedAt = now - 30 * Util.DAY;
            if (u.delivery.id == null) u.delivery.id = u.id;
        }
        return s;
    }

    private static long ago(Double days) {
        return days == null ? 0 : Math.round(days * Util.DAY);
    }

    // ---------------------------------------------------------------- lookups

    public User user(long id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    public User userByEmail(String email) {
        return email == null ? null : users.stream()
                .filter(u -> u.email != null && u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    public Brand brand(long id) {
        return brands.stream().filter(b -> b.id == id).findFirst().orElse(null);
    }

    public Reward reward(long id) {
        return rewards.stream().filter(r -> r.id == id).findFirst().orElse(null);
    }

    public Product product(long id) {
        return products.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    public Image image(long id) {
        return images.stream().filter(i -> i.id == id && !i.deleted).findFirst().orElse(null);
    }

    public Order order(long id) {
        return orders.stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    public City city(Long id) {
        return id == null ? null : cities.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    public Sticker sticker(long id) {
        return stickers.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    public Claim claim(long userId, long rewardId) {
        return claims.stream().filter(c -> c.userId == userId && c.rewardId == rewardId).findFirst().orElse(null);
    }

    public Membership membership(User u, long brandId) {
        return u == null ? null : u.memberships.stream().filter(m -> m.brandId == brandId).findFirst().orElse(null);
    }

    long nextId(List<?> list, long floor) {
        long max = floor;
        for (Object o : list) {
            long id = o instanceof User ? ((User) o).id : o instanceof Image ? ((Image) o).id
                    : o instanceof Notification ? ((Notification) o).id : o instanceof Order ? ((Order) o).id
                    : o instanceof JoinRequest ? ((JoinRequest) o).id : 0;
            max = Math.max(max, id);
        }
        return max + 1;
    }

    void count(String key) {
        counters.merge(key, 1, Integer::sum);
    }

    // ---------------------------------------------------------------- computed facts

    /** NOT_MEMBER, PENDING, or the member's rank (never lower than the photos earn). */
    public int rank(User u, long brandId) {
        Membership m = membership(u, brandId);
        if (m == null) return NOT_MEMBER;
        if (m.rank < 0) return m.rank;
        Brand b = brand(brandId);
        int[] q = photoCounts(u.id, brandId, b.rankWindowDays);
        int earned = imagesOf(u.id, brandId).isEmpty() ? 0 : UNRANKED;
        for (int i = 0; i < 3; i++) if (q[i] >= b.requiredImages.get(i) && b.requiredImages.get(i) > 0) earned = BRONZE + i;
        return Math.max(m.rank, earned);
    }

    public float rankProgress(User u, long brandId) {
        int rank = rank(u, brandId);
        Brand b = brand(brandId);
        return progress(rank, photoCounts(u.id, brandId, b.rankWindowDays), b.requiredImages);
    }

    /** How far a rank is towards the next tier's photo count; 0 before the first post, 1 from Gold on. */
    public static float progress(int rank, int[] counts, List<Integer> required) {
        if (rank < UNRANKED) return 0f;
        if (rank >= GOLD) return 1f;
        int need = required.get(rank - UNRANKED);
        return need <= 0 ? 1f : Math.min(1f, counts[rank - UNRANKED] / (float) need);
    }

    /** A photo's rank as the app reads it: 1 not approved, 3 Bronze, 4 Silver, 5 Gold, 6 approved but not ranked yet. */
    public static int photoRank(Image i) {
        return !i.accepted ? 1 : i.rank == 0 ? 6 : i.rank + 2;
    }

    /** The best photoRank of some photos (a tier over a plain approval over a refusal); 0 for none. */
    public static int bestPhotoRank(List<Image> images) {
        return images.stream().map(State::photoRank).max(Comparator.comparingInt(r -> r == 6 ? 2 : r)).orElse(0);
    }

    /** Live images of a user (optionally of one brand), newest first. */
    public List<Image> imagesOf(long userId, Long brandId) {
        return images.stream().filter(i -> !i.deleted && i.userId == userId && (brandId == null || i.brandId == brandId))
                .sorted((a, b) -> Long.compare(b.timestamp, a.timestamp)).collect(Collectors.toList());
    }

    /**
     * Counts of accepted photos ranked at least Bronze, Silver, Gold. windowDays 0 counts all time;
     * the fourth entry is the number of accepted photos in the window.
     */
    public int[] photoCounts(long userId, Long brandId, int windowDays) {
        long since = windowDays <= 0 ? Long.MIN_VALUE : System.currentTimeMillis() - windowDays * Util.DAY;
        int[] c = new int[4];
        for (Image i : imagesOf(userId, brandId)) {
            if (!i.accepted || i.timestamp < since) continue;
            c[3]++;
            for (int r = 1; r <= 3; r++) if (i.rank >= r) c[r - 1]++;
        }
        return c;
    }

    /** The invite codes a member can share for a brand, minus those already used. */
    public List<String> inviteCodes(User u, Brand b) {
        Membership m = membership(u, b.id);
        if (m == null || m.rank < 0) return new ArrayList<>();
        int n = b.unlimitedInviteCode ? 1 : 3;
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String code = Util.derivedCode("invite:" + u.id + ":" + b.id + ":" + i, 6);
            if (b.unlimitedInviteCode || !m.usedInviteCodes.contains(code)) codes.add(code);
        }
        return codes;
    }

    public String referralCode(long userId, long rewardId) {
        return Util.derivedCode("referral:" + userId + ":" + rewardId, 6);
    }

    public List<Image> submissions(long userId, long rewardId) {
        return images.stream().filter(i -> !i.deleted && i.userId == userId && Objects.equals(i.rewardId, rewardId))
                .collect(Collectors.toList());
    }

    public int entries(long userId, Reward r) {
        int own = (int) submissions(userId, r.id).stream().filter(i -> i.accepted).count();
        return own + (int) referrals.stream().filter(f -> f.rewardId == r.id && f.referrerId == userId).count();
    }

    public boolean expired(Reward r) {
        return System.currentTimeMillis() > r.expiresAt;
    }

    public int rewardsLeft(Reward r) {
        if (r.type == 1) return expired(r) ? Math.max(0, r.numberOfRewards - r.winners.size()) : r.numberOfRewards;
        long claimed = claims.stream().filter(c -> c.rewardId == r.id).count();
        return (int) Math.max(0, r.numberOfRewards - claimed);
    }

    public boolean locked(User u, Reward r) {
        int rank = rank(u, r.brandId);
        if (rank < r.rankRequired) return true;
        return r.type == 0 && submissions(u.id, r.id).size() < r.submissionLimit;
    }

    /** Sum of the user's points over the brands they belong to. */
    public int points(User u) {
        return u.memberships.stream().filter(m -> m.rank >= 0).mapToInt(m -> m.points).sum();
    }
}
