// Stand-in for the app's backend, which can't be had: photo submission (multipart), image feeds,
// sharing, reporting, scoring, unposting, deleting, and the image files themselves.
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static stubs.backend.Req.lng;
import static stubs.backend.Req.str;

final class ImageApi {
    /** The positions of ShareFragment.buildShareCode: Facebook, Instagram feed, Twitter, 4 unused, Instagram stories. */
    private static final String[] NETWORKS = {"facebook", "instagram", "twitter", null, null, null, null, "instagramStories"};

    private final State s;
    private final Views v;

    ImageApi(BackendServer srv) {
        this.s = srv.state;
        this.v = srv.views;
        srv.route("POST", "/api/brand/{brandId}/submission", this::submit);
        srv.route("GET", "/api/image", this::list);
        srv.route("GET", "/api/image/scoring", this::scoring);
        srv.route("POST", "/api/image/{imageId}/score", this::score);
        srv.route("PUT", "/api/image/{imageId}/sharedto", this::sharedTo);
        srv.route("POST", "/api/image/{imageId}/report", this::report);
        srv.route("DELETE", "/api/image/{imageId}", this::delete);
        srv.route("PUT", "/api/image/{imageId}/unpost", this::unpost);
        srv.route("GET", "/images/{name}", this::file);
    }

    static List<String> networks(String sharedTo) {
        List<String> out = new ArrayList<>();
        for (int i = 0; sharedTo != null && i < Math.min(sharedTo.length(), NETWORKS.length); i++)
            if (sharedTo.charAt(i) == '1' && NETWORKS[i] != null) out.add(NETWORKS[i]);
        return out;
    }

    private State.Image image(Req r) {
        State.Image i = s.image(r.id("imageId"));
        if (i == null) throw new ApiError(404, "No such image");
        return i;
    }

    private State.Image own(Req r) {
        State.User u = r.user();
        State.Image i = image(r);
        if (i.userId != u.id) throw new ApiError(403, "This is not your image");
        return i;
    }

    // ---------------------------------------------------------------- submission

    /**
     * Parts as VeltelorApi.submitPhoto sends them: rewardId, inviteCode (a referral code), caption,
     * location, hashtag, sharedTo, geolocation, preSelected, preSelectedId, stickers[] and the file
     * "image". A refusal answers success false with data.flagReason, which DataProcessor shows.
     */
    private Reply submit(Req r) {
        State.User u = r.user();
        State.Brand b = s.brand(r.id("brandId"));
        if (b == null) throw new ApiError(404, "No such brand");
        List<Util.Part> all = Util.multipart(r.contentType, r.body);
        Map<String, Util.Part> parts = new HashMap<>();
        for (Util.Part p : all) parts.putIfAbsent(p.name, p);
        if (s.rank(u, b.id) < 0) throw new ApiError(403, "Only members of " + b.name + " can post");
        Util.Part file = parts.get("image");
        boolean preSelected = parts.containsKey("preSelected") && "true".equalsIgnoreCase(parts.get("preSelected").string());
        Long preSelectedId = number(parts, "preSelectedId"), rewardId = number(parts, "rewardId");
        // PhotoActivity's screens read a missing reward id as 0 and send it so: 0 means no reward.
        if (rewardId != null && rewardId == 0) rewardId = null;
        State.Reward rw = rewardId == null ? null : s.reward(rewardId);
        if (rewardId != null && (rw == null || rw.brandId != b.id)) throw new ApiError(400, "Reward " + rewardId + " is not a reward of " + b.name);
        State.RewardImage pre = null;
        if (preSelectedId != null || (preSelected && (file == null || file.data.length == 0))) {
            pre = s.rewardImages.stream().filter(ri -> Objects.equals(ri.id, preSelectedId) && rw != null && ri.rewardId == rw.id)
                    .findFirst().orElse(null);
            if (pre == null) throw new ApiError(400, "Unknown preselected image " + preSelectedId);
        }
        if ((file == null || file.data.length == 0) && pre == null) throw new ApiError(400, "The image is missing");
        List<Long> stickers = new ArrayList<>();
        for (Util.Part p : all) {
            if (!p.name.equals("stickers[]") && !p.name.equals("stickers")) continue;
            JsonElement e = p.json();
            for (JsonElement id : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) {
                State.Sticker st = s.sticker(id.getAsLong());
                if (st == null || st.brandId != b.id) throw new ApiError(400, "Unknown sticker " + id);
                stickers.add(st.id);
            }
        }
        long now = System.currentTimeMillis();
        if (rw != null) {
            String flag = s.expired(rw) ? "This reward has ended"
                    : rw.submissionLimit > 0 && s.submissions(u.id, rw.id).size() >= rw.submissionLimit ? "You have already shared enough photos for this reward"
                    : s.rank(u, b.id) < rw.rankRequired ? "Your rank is too low for this reward" : null;
            if (flag != null) return flagged(flag);
        }
        List<State.Image> mine = s.imagesOf(u.id, b.id);
        if (b.imageTimerLength > 0 && !mine.isEmpty() && now - mine.get(0).timestamp < b.imageTimerLength * 60_000L)
            return flagged("Please wait " + b.imageTimerLength + " minutes between photos");

        State.Image i = new State.Image();
        i.id = s.nextId(s.images, 1000);
        i.userId = u.id;
        i.brandId = b.id;
        i.rewardId = rewardId;
        i.timestamp = now;
        i.preSelected = pre != null;
        i.preSelectedId = preSelectedId == null ? null : preSelectedId.intValue();
        i.stickers = stickers;
        i.sharedTo = parts.containsKey("sharedTo") ? parts.get("sharedTo").string() : "00000000";
        i.geolocation = parts.containsKey("geolocation") ? parts.get("geolocation").string() : null;
        i.caption = parts.containsKey("caption") ? parts.get("caption").text() : null;
        i.location = parts.containsKey("location") ? parts.get("location").text() : null;
        i.hashtag = parts.containsKey("hashtag") ? parts.get("hashtag").text() : b.hashtag;
        i.inviteCode = parts.containsKey("inviteCode") ? parts.get("inviteCode").string() : null;
        if (file != null && file.data.length > 0) {
            // Robolectric's legacy Bitmap.compress writes no real JPEG: such bytes are kept as sent,
            // with the default size, rather than refused.
            int[] size = Util.imageSize(file.data);
            i.bytes = file.data;
            if (size != null) {
                i.width = size[0];
                i.height = size[1];
            }
            boolean png = (file.data[0] & 0xff) == 0x89;
            i.contentType = size == null ? "application/octet-stream" : png ? "image/png" : "image/jpeg";
            i.url = "/images/upload-" + i.id + (png ? ".png" : ".jpg");
        } else {
            i.url = pre.url;
        }
        s.images.add(i);
        if (rw != null && rw.type == 1 && !Util.blank(i.inviteCode)) {
            for (State.User other : s.users) {
                if (other.id != u.id && s.referralCode(other.id, rw.id).equalsIgnoreCase(i.inviteCode.trim())) {
                    State.Referral ref = new State.Referral();
                    ref.rewardId = rw.id;
                    ref.referrerId = other.id;
                    ref.userId = u.id;
                    ref.imageId = i.id;
                    s.referrals.add(ref);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", v.url(i.url));
        data.addProperty("imageId", i.id);
        data.addProperty("imageFlagged", false);
        data.add("flagReason", null);
        return Reply.ok(data, "Photo posted");
    }

    private static Long number(Map<String, Util.Part> parts, String name) {
        if (!parts.containsKey(name)) return null;
        try {
            return Long.valueOf(parts.get(name).string());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad number for " + name);
        }
    }

    private static Reply flagged(String reason) {
        JsonObject data = new JsonObject();
        data.add("url", null);
        data.add("imageId", null);
        data.addProperty("imageFlagged", true);
        data.addProperty("flagReason", reason);
        return Reply.json(200, false, reason, data);
    }

    // ---------------------------------------------------------------- feeds

    private boolean visibleTo(State.Image i, State.User viewer) {
        if (i.userId == viewer.id) return true;
        State.User owner = s.user(i.userId);
        return i.accepted && i.posted && owner != null && !owner.settings.privateAccount
                && i.reports.stream().noneMatch(rep -> rep.userId == viewer.id);
    }

    /** userId: that user's photos; brandId: the brand's photos (spotlighted=true: only spotlighted ones); neither: the Spotlight feed. */
    private Reply list(Req r) {
        State.User viewer = r.user();
        Long userId = r.qLong("userId"), brandId = r.qLong("brandId");
        boolean spotlighted = r.qBool("spotlighted");
        Stream<State.Image> all = s.images.stream().filter(i -> !i.deleted);
        List<State.Image> out;
        if (userId != null) {
            out = all.filter(i -> i.userId == userId && visibleTo(i, viewer))
                    .sorted(Comparator.comparingLong((State.Image i) -> i.timestamp).reversed()).collect(Collectors.toList());
        } else if (brandId != null) {
            out = all.filter(i -> i.brandId == brandId && (!spotlighted || i.spotlighted) && visibleTo(i, viewer)
                            && (i.userId != viewer.id || i.posted))
                    .sorted(Comparator.comparingLong((State.Image i) -> i.timestamp).reversed()).collect(Collectors.toList());
        } else {
            out = all.filter(i -> i.spotlighted && visibleTo(i, viewer) && s.user(i.userId).settings.allowSpotlight)
                    .sorted(Comparator.comparingLong((State.Image i) -> i.spotlightedAt).reversed()).collect(Collectors.toList());
        }
        return Reply.ok(Views.array(Req.page(out, r.qInt("offset", 0)).stream().map(v::image).collect(Collectors.toList())));
    }

    /** Other users' photos the caller has not scored yet. */
    private Reply scoring(Req r) {
        State.User viewer = r.user();
        List<State.Image> out = s.images.stream().filter(i -> !i.deleted && i.userId != viewer.id && visibleTo(i, viewer)
                        && !i.scores.containsKey(viewer.id))
                .sorted(Comparator.comparingLong((State.Image i) -> i.timestamp).reversed()).collect(Collectors.toList());
        return Reply.ok(Views.array(Req.page(out, r.qInt("offset", 0)).stream().map(v::image).collect(Collectors.toList())));
    }

    /**
     * ImageScore {score} from 1 to 5, one per user. From three scores on, the average sets the
     * photo's tier (>=2.5 Bronze, >=3.5 Silver, >=4.5 Gold); a higher tier pays the owner the
     * brand's points for it and tells them (PHOTO_REVIEWED).
     */
    private Reply score(Req r) {
        State.User u = r.user();
        State.Image i = image(r);
        if (i.userId == u.id) return Reply.refuse("You cannot score your own photo");
        Long score = lng(r.json(), "score");
        if (score == null || score < 1 || score > 5) return Reply.refuse("The score must be from 1 to 5");
        i.scores.put(u.id, score.intValue());
        if (i.scores.size() >= 3) {
            double avg = i.scores.values().stream().mapToInt(Integer::intValue).average().orElse(0);
            int rank = avg >= 4.5 ? 3 : avg >= 3.5 ? 2 : avg >= 2.5 ? 1 : 0;
            if (rank > i.rank) {
                State.Brand b = s.brand(i.brandId);
                State.User owner = s.user(i.userId);
                State.Membership m = s.membership(owner, b.id);
                int points = b.imagePoints.get(rank - 1) - (i.rank > 0 ? b.imagePoints.get(i.rank - 1) : 0);
                if (m != null && m.rank >= 0) m.points += points;
                i.rank = rank;
                State.Notification n = new State.Notification();
                n.id = s.nextId(s.notifications, 0);
                n.userId = owner.id;
                n.type = "PHOTO_REVIEWED";
                n.text = "Your photo for " + b.name + " was ranked " + State.RANK_NAMES[State.UNRANKED + rank] + ".";
                n.imageId = i.id;
                n.brandId = b.id;
                n.imageRank = State.photoRank(i);
                n.points = points;
                n.at = System.currentTimeMillis();
                s.notifications.add(n);
            }
        }
        return Reply.ok(new JsonPrimitive(score), "Score saved");
    }

    // ---------------------------------------------------------------- changes

    private Reply sharedTo(Req r) {
        State.Image i = own(r);
        String to = str(r.json(), "sharedTo");
        if (to == null || !to.matches("[01]{1,16}")) throw new ApiError(400, "sharedTo must be a string of 0 and 1");
        i.sharedTo = to;
        i.posted = to.contains("1") || i.posted;
        return Reply.ok(new JsonPrimitive(to), "Sharing updated");
    }

    /** ImageReportReason {reason}: the photo leaves the reporter's feeds; three reports take it down. */
    private Reply report(Req r) {
        State.User u = r.user();
        State.Image i = image(r);
        String reason = str(r.json(), "reason");
        if (Util.blank(reason)) throw new ApiError(400, "A reason is required");
        if (i.userId == u.id) return Reply.refuse("You cannot report your own photo");
        if (i.reports.stream().anyMatch(rep -> rep.userId == u.id)) return Reply.refuse("You already reported this photo");
        State.Report rep = new State.Report();
        rep.userId = u.id;
        rep.reason = reason.trim();
        rep.at = System.currentTimeMillis();
        i.reports.add(rep);
        if (i.reports.size() >= 3 && i.accepted) {
            i.accepted = false;
            State.Notification n = new State.Notification();
            n.id = s.nextId(s.notifications, 0);
            n.userId = i.userId;
            n.type = "PHOTO_REMOVED";
            n.text = "Your photo was removed after several reports.";
            n.reason = rep.reason;
            n.imageId = i.id;
            n.brandId = i.brandId;
            n.at = rep.at;
            s.notifications.add(n);
        }
        return Reply.ok(new JsonPrimitive("reported"), "Thanks, the photo was reported");
    }

    private Reply delete(Req r) {
        State.Image i = own(r);
        i.deleted = true;
        return Reply.ok(identifier(i), "Photo deleted");
    }

    /** The photo stays in the owner's profile but leaves every shared feed. */
    private Reply unpost(Req r) {
        State.Image i = own(r);
        i.posted = false;
        i.spotlighted = false;
        i.sharedTo = "00000000";
        return Reply.ok(identifier(i), "Photo unposted");
    }

    private static JsonObject identifier(State.Image i) {
        JsonObject o = new JsonObject();
        o.addProperty("imageId", i.id);
        return o;
    }

    /** Uploaded files as stored; any other name gets a small generated PNG. */
    private Reply file(Req r) {
        String name = r.vars.get("name");
        State.Image up = s.images.stream().filter(i -> i.bytes != null && i.url.endsWith("/" + name)).findFirst().orElse(null);
        if (up != null) {
            if (up.deleted) throw new ApiError(404, "Deleted");
            return Reply.bytes(up.bytes, up.contentType);
        }
        if (name.startsWith("upload-")) throw new ApiError(404, "No such upload");
        int size = name.startsWith("photo") || name.contains("cover") ? 160 : 64;
        return Reply.bytes(Util.png(name, size, size), "image/png");
    }
}
