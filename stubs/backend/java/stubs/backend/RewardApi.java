// Stand-in for the app's backend, which can't be had: rewards, their images and winners, claiming a
// voucher code, in-store redemption, delivery confirmation and survey answers.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static stubs.backend.Req.lng;
import static stubs.backend.Req.str;

final class RewardApi {
    private final State s;
    private final Views v;

    RewardApi(BackendServer srv) {
        this.s = srv.state;
        this.v = srv.views;
        srv.route("GET", "/api/reward/public", this::publicRewards);
        srv.route("POST", "/api/reward/survey", this::survey);
        srv.route("GET", "/api/brand/{brandId}/rewards", this::brandRewards);
        srv.route("GET", "/api/reward/{rewardId}", r -> Reply.ok(v.reward(reward(r), r.user())));
        srv.route("POST", "/api/reward/{rewardId}/registerView", this::registerView);
        srv.route("GET", "/api/reward/{rewardId}/rewardImages", this::rewardImages);
        srv.route("GET", "/api/reward/{rewardId}/winners", r -> {
            r.user();
            return Reply.ok(v.winners(reward(r), r.qInt("offset", 0)));
        });
        srv.route("GET", "/api/reward/{rewardId}/code", this::code);
        srv.route("POST", "/api/reward/{rewardId}/redeem", this::redeem);
        srv.route("POST", "/api/reward/{rewardId}/confirmDeliveryInfo", this::confirmDelivery);
    }

    private State.Reward reward(Req r) {
        State.Reward rw = s.reward(r.id("rewardId"));
        if (rw == null) throw new ApiError(404, "Reward doesnt exist");
        return rw;
    }

    private static final Comparator<State.Reward> NEWEST_ENDING_LAST =
            Comparator.comparing((State.Reward r) -> System.currentTimeMillis() > r.expiresAt).thenComparingLong(r -> r.expiresAt);

    /** Public rewards of every brand; a token is optional here. */
    private Reply publicRewards(Req r) {
        State.User u = r.userOrNull();
        return Reply.ok(Views.array(s.rewards.stream().filter(rw -> rw.isPublic).sorted(NEWEST_ENDING_LAST)
                .map(rw -> v.reward(rw, u)).collect(Collectors.toList())));
    }

    private Reply brandRewards(Req r) {
        State.User u = r.user();
        State.Brand b = s.brand(r.id("brandId"));
        if (b == null) throw new ApiError(404, "No such brand");
        return Reply.ok(Views.array(s.rewards.stream().filter(rw -> rw.brandId == b.id).sorted(NEWEST_ENDING_LAST)
                .map(rw -> v.reward(rw, u)).collect(Collectors.toList())));
    }

    private Reply registerView(Req r) {
        State.User u = r.user();
        State.Reward rw = reward(r);
        s.count("rewardView:" + rw.id);
        rw.viewers.add(u.id);
        return Reply.ok(new JsonPrimitive("viewed"), "View counted");
    }

    private Reply rewardImages(Req r) {
        r.user();
        State.Reward rw = reward(r);
        return Reply.ok(Views.array(s.rewardImages.stream().filter(i -> i.rewardId == rw.id)
                .map(v::rewardImage).collect(Collectors.toList())));
    }

    /**
     * Claims the reward for the user once: an unlocked instant reward with stock left, or a limited
     * reward the user won. Returns the existing claim on later calls, null when not eligible.
     */
    private State.Claim claim(State.User u, State.Reward r) {
        State.Claim c = s.claim(u.id, r.id);
        if (c != null) return c;
        boolean eligible = r.type == 0 ? !s.locked(u, r) && !s.expired(r) && s.rewardsLeft(r) > 0
                : r.type == 1 && r.winners.contains(u.id);
        if (!eligible) return null;
        c = new State.Claim();
        c.userId = u.id;
        c.rewardId = r.id;
        c.claimedAt = System.currentTimeMillis();
        List<String> used = s.claims.stream().filter(x -> x.rewardId == r.id).map(x -> x.code).collect(Collectors.toList());
        c.code = r.codes.stream().filter(code -> !used.contains(code)).findFirst()
                .orElse(r.codePrefix + "-" + Util.randomCode(6));
        s.claims.add(c);
        return c;
    }

    /** RewardCode {rewardCode, eligible}. */
    private Reply code(Req r) {
        State.User u = r.user();
        State.Reward rw = reward(r);
        if (rw.type == 2) return Reply.refuse("A survey reward has no code");
        State.Claim c = claim(u, rw);
        JsonObject data = new JsonObject();
        data.addProperty("rewardCode", c == null ? null : c.code);
        data.addProperty("eligible", c != null);
        String why = c != null ? "Enjoy your reward" : s.expired(rw) ? "This reward has ended"
                : rw.type == 1 ? "Only winners get a code" : s.locked(u, rw) ? "This reward is still locked" : "No rewards left";
        return Reply.ok(data, why);
    }

    /** RedeemReward {checkoutCode, brandId}: in-store redemption (redeemOption 2) with the staff's code. */
    private Reply redeem(Req r) {
        State.User u = r.user();
        State.Reward rw = reward(r);
        Long brandId = lng(r.json(), "brandId");
        if (brandId != null && brandId != 0 && brandId != rw.brandId) throw new ApiError(400, "This reward belongs to another brand");
        if (rw.redeemOption != 2) return Reply.refuse("This reward is not redeemed in store");
        State.Claim c = claim(u, rw);
        if (c == null) return Reply.refuse("You have not claimed this reward");
        if (c.redeemedAt != null) return Reply.refuse("This reward was already redeemed");
        String code = str(r.json(), "checkoutCode");
        if (code == null || rw.checkoutCode == null || !rw.checkoutCode.equalsIgnoreCase(code.trim()))
            return Reply.refuse("The code is not valid");
        c.redeemedAt = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("code", rw.id);
        return Reply.ok(data, "Reward redeemed");
    }

    /** DeliveryInfoRequestModel for a reward sent by post (redeemOption 1); may be confirmed again. */
    private Reply confirmDelivery(Req r) {
        State.User u = r.user();
        State.Reward rw = reward(r);
        if (rw.redeemOption != 1) return Reply.refuse("This reward is not delivered");
        State.Claim c = claim(u, rw);
        if (c == null) return Reply.refuse("You have not claimed this reward");
        State.Delivery d = new State.Delivery();
        UserApi.applyDelivery(d, r.json());
        State.Delivery mine = UserApi.deliveryOf(s, u);
        UserApi.applyDelivery(mine, r.json());
        d.id = mine.id;
        d.createdAt = mine.createdAt;
        c.delivery = d;
        c.deliveryConfirmed = true;
        return Reply.ok(new JsonPrimitive("confirmed"), "Delivery info confirmed");
    }

    /**
     * SurveyRewardAnswers {answers: [{text, type}], rewardId}. The messages are the ones
     * SurveyRewardPresenter matches.
     */
    private Reply survey(Req r) {
        State.User u = r.user();
        JsonObject body = r.json();
        Long rewardId = lng(body, "rewardId");
        State.Reward rw = rewardId == null ? null : s.reward(rewardId);
        if (rw == null) throw new ApiError(404, "Reward doesnt exist");
        if (rw.type != 2) return Reply.refuse("Not survey");
        if (s.claim(u.id, rw.id) != null) return Reply.refuse("Already answered");
        if (s.expired(rw)) return Reply.refuse("This survey has ended");
        JsonArray given = Req.arr(body, "answers");
        if (given == null || given.size() != rw.questions.size())
            return Reply.refuse("Number of answers must be same as number of questions");
        List<State.Answer> answers = new ArrayList<>();
        for (int i = 0; i < given.size(); i++) {
            JsonElement e = given.get(i);
            if (!e.isJsonObject()) throw new ApiError(400, "Each answer must be an object");
            State.Answer a = new State.Answer();
            a.text = str(e.getAsJsonObject(), "text");
            Long type = lng(e.getAsJsonObject(), "type");
            a.type = type == null ? -1 : type.intValue();
            State.Question q = rw.questions.get(i);
            if (a.type != q.type) return Reply.refuse("Types of answers must be same as types of questions");
            if (Util.blank(a.text)) return Reply.refuse("Answers must have text");
            // A choice that offers "Other" takes what the user typed in its box.
            boolean typed = q.answers.stream().anyMatch(c -> c.equalsIgnoreCase("Other"));
            if (q.type == 1 && !typed && !q.answers.contains(a.text)) return Reply.refuse("Answer " + (i + 1) + " is not one of the choices");
            answers.add(a);
        }
        State.Claim c = new State.Claim();
        c.userId = u.id;
        c.rewardId = rw.id;
        c.claimedAt = System.currentTimeMillis();
        c.answers = answers;
        s.claims.add(c);
        State.Membership m = s.membership(u, rw.brandId);
        if (m != null && m.rank >= 0) m.points += rw.pointsRewarded;
        return Reply.ok(new JsonPrimitive(rw.pointsRewarded), "Thanks for answering");
    }
}
