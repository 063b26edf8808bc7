// Stand-in for the app's backend, which can't be had: renders state as JSON with the field names of
// the app's Gson models (pojo/*, poko/*, dataclasses/*, api/poko/res/*), as seen by one user.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

final class Views {
    private final State s;
    private final String base;

    Views(State state, String baseUrl) {
        this.s = state;
        this.base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Seeded and stored image paths ("/images/x.png") become absolute URLs of this server. */
    String url(String path) {
        return path == null ? null : path.startsWith("/") ? base + path : path;
    }

    static JsonArray strings(Collection<String> list) {
        JsonArray a = new JsonArray();
        if (list != null) list.forEach(a::add);
        return a;
    }

    static JsonArray numbers(Collection<? extends Number> list) {
        JsonArray a = new JsonArray();
        if (list != null) list.forEach(a::add);
        return a;
    }

    private JsonArray urls(Collection<String> list) {
        return strings(list.stream().map(this::url).collect(Collectors.toList()));
    }

    private static JsonArray ints(int[] values, int n) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < n; i++) a.add(values[i]);
        return a;
    }

    // ---------------------------------------------------------------- users

    JsonObject city(State.City c) {
        if (c == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("alias", c.alias);
        o.addProperty("highlighted", c.highlighted);
        return o;
    }

    /** pojo.User; another user's e-mail and delivery details are not shown. */
    JsonObject user(State.User u, State.User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("email", self ? u.email : null);
        o.addProperty("facebookId", u.facebookId);
        o.addProperty("instagramId", u.instagramId);
        o.addProperty("profilePictureUrl", url(u.profilePicture));
        o.addProperty("points", s.points(u));
        o.addProperty("gender", u.gender);
        o.addProperty("dob", u.dob);
        JsonObject social = new JsonObject();
        social.addProperty("twitter", u.social.twitter);
        social.addProperty("instagram", u.social.instagram);
        social.addProperty("tumblr", u.social.tumblr);
        social.addProperty("facebook", u.social.facebook);
        social.addProperty("pinterest", u.social.pinterest);
        social.addProperty("flickr", u.social.flickr);
        o.add("social", social);
        o.add("city", city(s.city(u.cityId)));
        int rank = 0;
        JsonArray followed = new JsonArray();
        for (State.Membership m : u.memberships) {
            if (m.rank < 0) continue;
            int r = s.rank(u, m.brandId);
            rank = Math.max(rank, r);
            JsonObject f = new JsonObject();
            f.addProperty("brandId", m.brandId);
            f.addProperty("rank", r);
            f.addProperty("rankName", State.RANK_NAMES[r]);
            f.addProperty("points", m.points);
            followed.add(f);
        }
        int[] window = s.photoCounts(u.id, null, 30), lifetime = s.photoCounts(u.id, null, 0);
        List<Integer> required = List.of(3, 2, 1);
        o.addProperty("rank", rank);
        o.addProperty("rankName", State.RANK_NAMES[rank]);
        o.addProperty("rankProgress", State.progress(rank, window, required));
        JsonObject settings = new JsonObject();
        settings.addProperty("privateAccount", u.settings.privateAccount);
        settings.addProperty("allowSpotlight", u.settings.allowSpotlight);
        o.add("settings", settings);
        o.add("brandsFollowed", followed);
        o.addProperty("totalPhotos", s.imagesOf(u.id, null).size());
        o.addProperty("totalRankWindowPhotos", window[3]);
        o.add("qualifyingPhotos", ints(window, 3));
        o.add("lifetimePhotos", ints(lifetime, 3));
        o.add("requiredImages", numbers(required));
        o.addProperty("rankWindowDays", 30);
        return o;
    }

    /** pojo.DeliveryInfo */
    JsonObject delivery(State.Delivery d, long userId) {
        if (d == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("deliveryInfoId", d.id);
        o.addProperty("firstName", d.firstName);
        o.addProperty("lastName", d.lastName);
        o.addProperty("birthday", d.birthday);
        o.addProperty("email", d.email);
        o.addProperty("address", d.address);
        o.addProperty("city", d.city);
        o.addProperty("postalNumber", d.postalNumber);
        o.addProperty("phoneNumber", d.phoneNumber);
        o.addProperty("createdAt", Util.iso(d.createdAt));
        o.addProperty("updatedAt", Util.iso(d.updatedAt));
        o.addProperty("userId", userId);
        return o;
    }

    // ---------------------------------------------------------------- brands

    JsonObject sticker(State.Sticker st) {
        if (st == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("url", url(st.url));
        o.addProperty("id", st.id);
        return o;
    }

    /** pojo.Brand as the viewer sees it (rank, points, own photos). stickers stay null: they are paged. */
    JsonObject brand(State.Brand b, State.User viewer) {
        State.Membership m = s.membership(viewer, b.id);
        JsonObject o = new JsonObject();
        o.addProperty("brandId", b.id);
        o.addProperty("name", b.name);
        o.addProperty("about", b.about);
        o.addProperty("website", b.website);
        o.addProperty("facebook", b.facebook);
        o.addProperty("instagram", b.instagram);
        o.addProperty("twitter", b.twitter);
        o.addProperty("pinterest", b.pinterest);
        o.addProperty("flickr", b.flickr);
        o.addProperty("tumblr", b.tumblr);
        o.addProperty("phoneNumber", b.phoneNumber);
        o.add("addresses", strings(b.addresses));
        o.add("lats", numbers(b.lats));
        o.add("longs", numbers(b.longs));
        o.addProperty("coverUrl", url(b.cover));
        o.addProperty("logoUrl", url(b.logo));
        o.addProperty("watermarkUrl", url(b.watermark));
        o.addProperty("hashtag", b.hashtag);
        List<State.Image> own = viewer == null ? List.of() : s.imagesOf(viewer.id, b.id);
        o.addProperty("lastPostTimestamp", own.isEmpty() ? null : Util.iso(own.get(0).timestamp));
        o.addProperty("pendingImage", own.stream().anyMatch(i -> !i.accepted));
        JsonArray ranked = new JsonArray();
        for (State.Image i : own) {
            JsonObject r = new JsonObject();
            r.addProperty("url", url(i.url));
            r.addProperty("rank", State.photoRank(i));
            r.addProperty("imageId", i.id);
            ranked.add(r);
        }
        o.add("images", ranked);
        State.JoinRequest jr = viewer == null ? null : s.joinRequests.stream()
                .filter(j -> j.brandId == b.id && j.userId == viewer.id).reduce((a, c) -> c).orElse(null);
        o.add("instagramImages", jr == null || jr.instagramImages == null ? JsonNull.INSTANCE : strings(jr.instagramImages));
        o.add("ranksGuide", strings(b.ranksGuide));
        JsonArray guidelines = new JsonArray();
        for (State.Guideline g : b.guidelines) {
            JsonObject go = new JsonObject();
            go.addProperty("title", g.title);
            go.addProperty("titleColor", g.titleColor);
            go.addProperty("text", g.text);
            go.addProperty("textColor", g.textColor);
            JsonArray bulletins = new JsonArray();
            for (String t : g.bulletins) {
                JsonObject bo = new JsonObject();
                bo.addProperty("text", t);
                bulletins.add(bo);
            }
            go.add("bulletins", bulletins);
            guidelines.add(go);
        }
        o.add("guidelines", guidelines);
        JsonObject score = new JsonObject();
        score.addProperty("friend", b.friendPoints);
        score.add("image", numbers(b.imagePoints));
        o.add("scoreData", score);
        int rank = s.rank(viewer, b.id);
        o.addProperty("rank", rank);
        o.addProperty("imageTimerLength", b.imageTimerLength);
        o.addProperty("rankProgress", viewer == null ? 0f : s.rankProgress(viewer, b.id));
        o.addProperty("opened", m != null && m.opened);
        o.addProperty("points", m == null || m.rank < 0 ? 0 : m.points);
        int[] window = viewer == null ? new int[4] : s.photoCounts(viewer.id, b.id, b.rankWindowDays);
        int[] lifetime = viewer == null ? new int[4] : s.photoCounts(viewer.id, b.id, 0);
        o.addProperty("totalPhotos", own.size());
        o.addProperty("totalRankWindowPhotos", window[3]);
        o.add("defaultSticker", b.defaultStickerId == null ? JsonNull.INSTANCE : sticker(s.sticker(b.defaultStickerId)));
        o.add("qualifyingPhotos", ints(window, 3));
        o.add("lifetimePhotos", ints(lifetime, 3));
        o.add("requiredImages", numbers(b.requiredImages));
        o.addProperty("rankWindowDays", b.rankWindowDays);
        o.addProperty("unlimitedInviteCode", b.unlimitedInviteCode);
        o.addProperty("storeEnabled", b.storeEnabled);
        return o;
    }

    /** pojo.HomeCell; rank is the viewer's rank in the cell's brand, as AppActivity passes it on. */
    JsonObject homeCell(State.HomeCell c, State.User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("brandId", c.type == 0 ? c.brandId : null);
        State.Brand b = c.type == 0 && c.brandId != null ? s.brand(c.brandId) : null;
        o.addProperty("name", c.name != null ? c.name : b != null ? b.name : null);
        o.addProperty("cover", url(c.cover != null ? c.cover : b != null ? b.cover : null));
        o.addProperty("parentBucketID", c.parentBucketID);
        o.addProperty("type", c.type);
        o.addProperty("rank", b == null ? 0 : s.rank(viewer, b.id));
        return o;
    }

    // ---------------------------------------------------------------- rewards

    JsonObject winners(State.Reward r, int offset) {
        JsonObject o = new JsonObject();
        o.addProperty("totalWinners", r.winners.size());
        JsonArray list = new JsonArray();
        for (Long id : Req.page(r.winners, offset)) {
            State.User w = s.user(id);
            if (w == null) continue;
            JsonObject wo = new JsonObject();
            wo.addProperty("userId", w.id);
            String last = Util.blank(w.lastName) ? "" : " " + w.lastName.charAt(0) + ".";
            wo.addProperty("name", w.firstName + last);
            wo.addProperty("profilePictureUrl", url(w.profilePicture));
            wo.addProperty("highestImageRank", State.bestPhotoRank(s.submissions(w.id, r.id)));
            list.add(wo);
        }
        o.add("winners", list);
        return o;
    }

    /** pojo.Reward with the viewer's progress, claim and code. additionalData is never null. */
    JsonObject reward(State.Reward r, State.User viewer) {
        State.Brand b = s.brand(r.brandId);
        State.Claim claim = viewer == null ? null : s.claim(viewer.id, r.id);
        List<State.Image> subs = viewer == null ? List.of() : s.submissions(viewer.id, r.id);
        boolean expired = s.expired(r);
        boolean winner = viewer != null && r.winners.contains(viewer.id);
        int highest = State.bestPhotoRank(subs);
        JsonObject o = new JsonObject();
        o.addProperty("rewardId", r.id);
        o.addProperty("isPublic", r.isPublic);
        o.addProperty("name", r.name);
        o.addProperty("description", r.description);
        o.addProperty("hashtag", r.hashtag != null ? r.hashtag : b.hashtag);
        o.addProperty("type", r.type);
        o.addProperty("rewardCode", claim == null ? null : claim.code);
        o.addProperty("cover", url(r.cover));
        o.addProperty("brandId", r.brandId);
        o.addProperty("brandName", b.name);
        o.addProperty("logoUrl", url(b.logo));
        o.add("winners", r.type == 1 && !r.winners.isEmpty() ? winners(r, 0) : JsonNull.INSTANCE);
        o.addProperty("rankRequiredName", r.rankRequiredName != null ? r.rankRequiredName : State.RANK_NAMES[Math.max(0, Math.min(5, r.rankRequired))]);
        o.addProperty("rankRequired", r.rankRequired);
        o.addProperty("highestImageRank", highest);
        o.addProperty("lastPostTimestamp", subs.stream().map(i -> i.timestamp).max(Long::compare).map(Util::iso).orElse(null));
        o.addProperty("voucherReceivedOn", claim == null ? null : Util.iso(claim.claimedAt));
        o.addProperty("expiresAt", Util.iso(r.expiresAt));
        o.addProperty("locked", viewer == null || s.locked(viewer, r));
        o.addProperty("preSelectedImage", r.preSelectedImage);
        int state = claim != null || winner ? 5 : r.type == 1 && expired ? 4
                : subs.stream().anyMatch(i -> i.accepted) ? 3 : !subs.isEmpty() ? 2 : 1;
        o.addProperty("state", state);
        o.addProperty("submissionsMade", subs.size());
        o.addProperty("submissionLimit", r.submissionLimit);
        int entries = viewer == null ? 0 : s.entries(viewer.id, r);
        o.addProperty("userEntries", entries);
        if (r.type == 1) {
            int total = s.users.stream().mapToInt(u -> s.entries(u.id, r)).sum();
            o.addProperty("winChance", entries == 0 || total == 0 ? "N/A"
                    : Math.min(100, Math.round(100.0 * r.numberOfRewards * entries / total)) + "%");
            o.addProperty("referralCode", viewer == null ? null : s.referralCode(viewer.id, r.id));
        } else {
            o.addProperty("winChance", "N/A");
            o.add("referralCode", JsonNull.INSTANCE);
        }
        o.addProperty("redeemOption", r.redeemOption);
        o.addProperty("redeemInstructions", r.redeemInstructions);
        o.addProperty("viewedReward", viewer != null && r.viewers.contains(viewer.id));
        o.addProperty("confirmedDeliveryInfo", claim != null && claim.deliveryConfirmed);
        JsonObject a = new JsonObject();
        a.addProperty("imageRank", highest);
        a.addProperty("imagePosted", !subs.isEmpty());
        a.addProperty("pointsRewarded", r.pointsRewarded);
        a.addProperty("heading", r.heading);
        a.addProperty("guidelines", r.guidelines);
        a.addProperty("photoGuidelines", r.photoGuidelines);
        a.addProperty("terms", r.terms);
        a.addProperty("limitations", r.limitations);
        a.addProperty("rewardsLeft", s.rewardsLeft(r));
        a.addProperty("numberOfRewards", r.numberOfRewards);
        a.addProperty("finished", expired);
        JsonArray questions = new JsonArray();
        for (State.Question q : r.questions) {
            JsonObject qo = new JsonObject();
            qo.addProperty("text", q.text);
            qo.add("answers", strings(q.answers));
            qo.addProperty("type", q.type);
            questions.add(qo);
        }
        a.add("questions", questions);
        if (r.watermarkUrl != null) {
            JsonObject w = new JsonObject();
            w.addProperty("id", r.watermarkId);
            w.addProperty("url", url(r.watermarkUrl));
            a.add("watermarkData", w);
        }
        long daysLeft = (r.expiresAt - System.currentTimeMillis() + Util.DAY - 1) / Util.DAY;
        a.addProperty("timeLeft", expired ? "Finished" : String.valueOf(daysLeft));
        o.add("additionalData", a);
        return o;
    }

    /** dataclasses.RewardImage */
    JsonObject rewardImage(State.RewardImage ri) {
        JsonObject o = new JsonObject();
        o.addProperty("description", ri.description);
        o.addProperty("imageId", ri.id);
        JsonObject img = new JsonObject();
        img.addProperty("original", url(ri.url));
        img.addProperty("thumbnail", url(ri.url));
        o.add("image", img);
        return o;
    }

    // ---------------------------------------------------------------- images, notifications

    /** pojo.Image; extra server-side fields are harmless to Gson. */
    JsonObject image(State.Image i) {
        State.User u = s.user(i.userId);
        State.Brand b = s.brand(i.brandId);
        JsonObject o = new JsonObject();
        o.addProperty("imageId", i.id);
        JsonObject res = new JsonObject();
        res.addProperty("original", url(i.url));
        res.addProperty("thumbnail", url(i.url));
        o.add("image", res);
        o.addProperty("imageWidth", i.width);
        o.addProperty("imageHeight", i.height);
        o.addProperty("timestamp", Util.iso(i.timestamp));
        o.addProperty("spotlightedTimestamp", Util.iso(i.spotlightedAt));
        o.addProperty("influence", i.scores.values().stream().mapToLong(Integer::longValue).sum());
        o.addProperty("spotlighted", i.spotlighted);
        o.addProperty("accepted", i.accepted);
        o.addProperty("sharedTo", i.sharedTo);
        o.addProperty("userId", i.userId);
        o.addProperty("brandId", i.brandId);
        o.addProperty("userFirstName", u == null ? null : u.firstName);
        o.addProperty("userLastName", u == null ? null : u.lastName);
        o.addProperty("userFacebookId", u == null || u.facebookId == null ? 0 : u.facebookId);
        o.addProperty("userProfilePicture", u == null ? null : url(u.profilePicture));
        o.addProperty("brandName", b == null ? null : b.name);
        o.addProperty("brandLogoUrl", b == null ? null : url(b.logo));
        o.addProperty("rank", State.photoRank(i));
        o.addProperty("rewardId", i.rewardId);
        return o;
    }

    /** pojo.Notification; the payload is filled from the brand and image it names. */
    JsonObject notification(State.Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("text", n.text);
        JsonObject p = new JsonObject();
        State.Image img = n.imageId == null ? null : s.images.stream().filter(i -> i.id == n.imageId).findFirst().orElse(null);
        Long brandId = n.brandId != null ? n.brandId : img != null ? Long.valueOf(img.brandId) : null;
        State.Brand b = brandId == null ? null : s.brand(brandId);
        p.addProperty("brandId", brandId);
        p.addProperty("brandName", b == null ? null : b.name);
        p.addProperty("brandLogoUrl", b == null ? null : url(b.logo));
        p.addProperty("imageId", n.imageId);
        p.addProperty("imageUrl", img == null ? null : url(img.url));
        p.addProperty("imageWidth", img == null ? null : (long) img.width);
        p.addProperty("imageHeight", img == null ? null : (long) img.height);
        p.addProperty("imageRank", n.imageRank);
        p.addProperty("points", n.points);
        p.addProperty("reason", n.reason);
        o.add("payload", p);
        o.addProperty("timestamp", Util.iso(n.at));
        o.addProperty("type", n.type);
        return o;
    }

    // ---------------------------------------------------------------- store

    /** pojo.StoreItem with the viewer's latest order of it. */
    JsonObject product(State.Product p, State.User viewer) {
        State.Brand b = s.brand(p.brandId);
        long orderId = viewer == null ? 0 : s.orders.stream().filter(o -> o.userId == viewer.id && o.productId == p.id)
                .max(Comparator.comparingLong(o -> o.at)).map(o -> o.id).orElse(0L);
        JsonObject o = new JsonObject();
        o.addProperty("productId", p.id);
        o.addProperty("active", p.active && (p.expiresAt == null || p.expiresAt > System.currentTimeMillis()));
        o.addProperty("brandId", p.brandId);
        o.addProperty("name", p.name);
        o.addProperty("brandName", b.name);
        o.addProperty("logoUrl", url(b.logo));
        o.addProperty("description", p.description);
        o.addProperty("originalPrice", p.originalPrice);
        o.addProperty("discountedPrice", p.discountedPrice);
        o.addProperty("pointsRequired", p.pointsRequired);
        o.addProperty("paymentMethod", p.paymentMethod);
        o.addProperty("url", p.url);
        o.addProperty("expiresAt", Util.iso(p.expiresAt));
        o.addProperty("terms", p.terms);
        o.add("images", urls(p.images));
        o.addProperty("discount", p.discount);
        o.addProperty("itemsPurchased", p.sold);
        // The app reads itemsAvailable as all items offered and itemsPurchased as those sold.
        o.addProperty("itemsAvailable", p.stock + p.sold);
        o.addProperty("orderId", orderId);
        o.addProperty("receiptAvailable", orderId != 0);
        o.addProperty("viewedProduct", viewer != null && p.viewers.contains(viewer.id));
        return o;
    }

    /** pojo.Receipt */
    JsonObject receipt(State.Order ord) {
        State.Product p = s.product(ord.productId);
        JsonObject o = new JsonObject();
        o.addProperty("orderId", ord.id);
        o.addProperty("orderNumber", ord.orderNumber);
        o.addProperty("productName", p.name);
        JsonObject paid = new JsonObject();
        paid.addProperty("points", ord.points);
        o.add("pricePaid", paid);
        o.addProperty("originalPrice", p.originalPrice);
        o.addProperty("redeemInstructions", p.redeemInstructions);
        o.add("deliveryInfo", delivery(ord.delivery, ord.userId));
        o.addProperty("description", p.description);
        o.addProperty("purchaseDate", Util.iso(ord.at));
        o.addProperty("terms", p.terms);
        o.addProperty("userId", ord.userId);
        o.add("images", urls(p.images));
        return o;
    }

    /** poko.ClaimedItem: type 0 a claimed reward (id = rewardId), type 1 a store order (id = orderId). */
    List<JsonObject> claimedItems(State.User u) {
        List<Object[]> rows = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        for (State.Claim c : s.claims) {
            if (c.userId != u.id) continue;
            State.Reward r = s.reward(c.rewardId);
            State.Brand b = s.brand(r.brandId);
            JsonObject o = claimed(r.id, b, r.name, r.cover == null ? List.of() : List.of(r.cover), r.expiresAt, 0, r.type, c.claimedAt);
            o.addProperty("expired", now > r.expiresAt);
            o.addProperty("code", c.code);
            o.addProperty("redeemed", c.redeemedAt != null);
            rows.add(new Object[]{c.claimedAt, o});
        }
        for (State.Order ord : s.orders) {
            if (ord.userId != u.id) continue;
            State.Product p = s.product(ord.productId);
            JsonObject o = claimed(ord.id, s.brand(p.brandId), p.name, p.images, p.expiresAt, 1, -1, ord.at);
            o.addProperty("expired", p.expiresAt != null && now > p.expiresAt);
            rows.add(new Object[]{ord.at, o});
        }
        rows.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        return rows.stream().map(r -> (JsonObject) r[1]).collect(Collectors.toList());
    }

    private JsonObject claimed(long id, State.Brand b, String name, List<String> images, Long expiresAt,
                               int type, int rewardType, long createdAt) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("brandId", b.id);
        o.addProperty("brandName", b.name);
        o.addProperty("itemName", name);
        o.addProperty("logoUrl", url(b.logo));
        o.add("images", urls(images));
        o.addProperty("expiresAt", Util.iso(expiresAt));
        o.addProperty("rewardType", rewardType);
        o.addProperty("type", type);
        o.addProperty("createdAt", Util.iso(createdAt));
        return o;
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.stream().filter(Objects::nonNull).forEach(a::add);
        return a;
    }
}
