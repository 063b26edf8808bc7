// Stand-in for the app's backend, which can't be had: login (e-mail code, Facebook), the user and
// their settings, linked accounts, categories, cities, notifications, delivery info, claimed items.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static stubs.backend.Req.bool;
import static stubs.backend.Req.lng;
import static stubs.backend.Req.str;

/**
 * Serves the app's user endpoints from in-memory state: the constructor binds each method and path
 * to a handler, and handlers read the request through Req, change the shared State and return a
 * Reply shaped by Views. E-mail login takes two calls in order: requestOtp records a six-digit
 * code in the state's mail list, then login checks the last matching entry for use, expiry and a
 * five-try limit before finding or creating the user and issuing a token. deliveryOf builds
 * delivery info from the profile on first use, and saving goes through it too. Fetching a page of
 * notifications marks that page read.
 */
final class UserApi {
    private final BackendServer srv;
    private final State s;
    private final Views v;

    UserApi(BackendServer srv) {
        this.srv = srv;
        this.s = srv.state;
        this.v = srv.views;
        srv.route("POST", "/auth/user/requestOtp", this::requestOtp);
        srv.route("POST", "/auth/user/login", this::login);
        srv.route("GET", "/api/user", r -> Reply.ok(v.user(r.user(), r.user())));
        srv.route("PUT", "/api/user", this::updateUser);
        srv.route("POST", "/api/user/connectInstagram", this::connectInstagram);
        srv.route("PUT", "/api/user/firebasetoken", this::firebaseToken);
        srv.route("PUT", "/api/user/social", this::social);
        srv.route("PUT", "/api/user/facebook", this::linkFacebook);
        srv.route("PUT", "/api/user/twitter", this::twitter);
        srv.route("GET", "/api/user/instagram/{username}", this::instagramUser);
        srv.route("PUT", "/api/user/settings", this::settings);
        srv.route("GET", "/api/user/checkEmail", this::checkEmail);
        srv.route("GET", "/api/user/category", this::categories);
        srv.route("PUT", "/api/user/category", this::updateCategories);
        srv.route("GET", "/api/user/deliveryinfo", r -> Reply.ok(deliveryData(r.user())));
        srv.route("POST", "/api/user/deliveryinfo", this::saveDelivery);
        srv.route("GET", "/api/user/claimedItems", this::claimedItems);
        srv.route("GET", "/api/user/{userId}", this::otherUser);
        srv.route("GET", "/api/city", r -> Reply.ok(Views.array(s.cities.stream().map(v::city).collect(Collectors.toList()))));
        srv.route("GET", "/api/notifications/unread", this::unread);
        srv.route("GET", "/api/notifications", this::notifications);
    }

    // ---------------------------------------------------------------- login

    private Reply requestOtp(Req r) {
        String email = str(r.json(), "email");
        if (!Util.validEmail(email)) return Reply.refuse("Please enter a valid e-mail address");
        State.Otp otp = new State.Otp();
        otp.email = email.trim().toLowerCase(Locale.ROOT);
        otp.code = Util.randomDigits(6);
        otp.sentAt = System.currentTimeMillis();
        otp.expiresAt = otp.sentAt + BackendServer.OTP_TTL;
        s.mail.add(otp);
        return Reply.ok(new JsonPrimitive("Code sent"), "A login code was sent to " + otp.email);
    }

    /** One path for both kinds of login: a body with fb_token is a Facebook login, else e-mail and code. */
    private Reply login(Req r) {
        JsonObject body = r.json();
        if (body.has("fb_token")) return facebookLogin(str(body, "fb_token"));
        String email = str(body, "email"), code = str(body, "code");
        if (!Util.validEmail(email) || Util.blank(code)) throw new ApiError(400, "E-mail and code are required");
        State.Otp otp = null;
        for (State.Otp o : s.mail) if (o.email.equalsIgnoreCase(email.trim())) otp = o;
        if (otp == null) return Reply.refuse("No code was requested for this e-mail");
        if (otp.used) return Reply.refuse("This code is no longer valid, please request a new one");
        if (System.currentTimeMillis() > otp.expiresAt) return Reply.refuse("The code has expired, please request a new one");
        if (!otp.code.equalsIgnoreCase(code.trim())) {
            if (++otp.attempts >= 5) otp.used = true;
            return Reply.refuse("The code is not valid");
        }
        otp.used = true;
        State.User u = s.userByEmail(email);
        if (u == null) {
            u = new State.User();
            u.id = s.nextId(s.users, 0);
            u.email = email.trim().toLowerCase(Locale.ROOT);
            u.registeredWith = "email";
            s.users.add(u);
        }
        return Reply.ok(new JsonPrimitive(srv.issueToken(u)), "Logged in");
    }

    /**
     * The Facebook sign-in service isn't rebuilt: any non-empty token names one Facebook account.
     * A token linked to an account first registered by e-mail answers 409 (the app's "already
     * registered" dialog); an unknown one creates a Facebook user.
     */
    private Reply facebookLogin(String token) {
        if (Util.blank(token)) return Reply.refuse("Facebook login failed: no token");
        long fbId = Util.derivedId("facebook:" + token);
        State.User u = s.users.stream().filter(x -> token.equals(x.facebookToken)).findFirst()
                .orElse(s.users.stream().filter(x -> x.facebookId != null && x.facebookId == fbId).findFirst().orElse(null));
        if (u != null && "email".equals(u.registeredWith))
            throw new ApiError(409, "This Facebook account belongs to a user who registered by e-mail");
        if (u == null) {
            u = new State.User();
            u.id = s.nextId(s.users, 0);
            u.registeredWith = "facebook";
            u.facebookToken = token;
            u.facebookId = fbId;
            s.users.add(u);
        }
        return Reply.ok(new JsonPrimitive(srv.issueToken(u)), "Logged in");
    }

    // ---------------------------------------------------------------- the user

    private Reply otherUser(Req r) {
        State.User viewer = r.user();
        State.User u = s.user(r.id("userId"));
        if (u == null) throw new ApiError(404, "No such user");
        return Reply.ok(v.user(u, viewer));
    }

    /** The body is the app's AdditionalUserInfo: firstName, lastName, email, dob, gender, city. */
    private Reply updateUser(Req r) {
        State.User u = r.user();
        JsonObject b = r.json();
        String email = str(b, "email");
        if (!Util.blank(email)) {
            if (!Util.validEmail(email)) throw new ApiError(400, "Please enter a valid e-mail address");
            State.User other = s.userByEmail(email);
            if (other != null && other.id != u.id) throw new ApiError(409, "This e-mail is already in use");
        }
        Long cityId = null;
        JsonElement city = b.get("city");
        if (city != null && city.isJsonObject()) cityId = lng(city.getAsJsonObject(), "id");
        else if (city != null && city.isJsonPrimitive()) cityId = city.getAsLong();
        if (cityId == null) cityId = lng(b, "cityId");
        if (cityId != null && s.city(cityId) == null) throw new ApiError(400, "Unknown city " + cityId);
        if (!Util.blank(str(b, "firstName"))) u.firstName = str(b, "firstName").trim();
        if (!Util.blank(str(b, "lastName"))) u.lastName = str(b, "lastName").trim();
        if (!Util.blank(email)) u.email = email.trim().toLowerCase(Locale.ROOT);
        String dob = str(b, "dob") != null ? str(b, "dob") : str(b, "birthday");
        if (!Util.blank(dob)) u.dob = dob.trim();
        Long gender = lng(b, "gender");
        if (gender != null && gender != -1) u.gender = gender.intValue();
        if (cityId != null) u.cityId = cityId;
        return Reply.ok(v.user(u, u), "Profile updated");
    }

    private Reply settings(Req r) {
        State.User u = r.user();
        Boolean priv = bool(r.json(), "privateAccount"), spot = bool(r.json(), "allowSpotlight");
        if (priv == null || spot == null) throw new ApiError(400, "privateAccount and allowSpotlight are required");
        u.settings.privateAccount = priv;
        u.settings.allowSpotlight = spot;
        JsonObject data = new JsonObject();
        data.addProperty("code", 1);
        return Reply.ok(data, "Settings saved");
    }

    private Reply checkEmail(Req r) {
        State.User u = r.user();
        String email = r.q("email");
        if (!Util.validEmail(email)) throw new ApiError(400, "Bad Request");
        State.User other = s.userByEmail(email);
        JsonObject data = new JsonObject();
        data.addProperty("available", other == null || other.id == u.id);
        return Reply.ok(data);
    }

    // ---------------------------------------------------------------- linked accounts

    private Reply firebaseToken(Req r) {
        State.User u = r.user();
        u.firebaseToken = str(r.json(), "token");
        return Reply.ok(new JsonPrimitive("ok"), "Push token saved");
    }

    /** SocialAccount sets one of tumblr, facebook, instagram, pinterest, twitter; "" clears it. */
    private Reply social(Req r) {
        State.User u = r.user();
        JsonObject b = r.json();
        List<String> changed = new ArrayList<>();
        for (String k : new String[]{"tumblr", "facebook", "instagram", "pinterest", "twitter"}) {
            if (!b.has(k) || b.get(k).isJsonNull()) continue;
            String value = Util.blank(str(b, k)) ? null : str(b, k).trim();
            switch (k) {
                case "tumblr": u.social.tumblr = value; break;
                case "facebook": u.social.facebook = value; break;
                case "instagram": u.social.instagram = value; break;
                case "pinterest": u.social.pinterest = value; break;
                default: u.social.twitter = value;
            }
            changed.add(k);
        }
        if (changed.isEmpty()) throw new ApiError(400, "No account given");
        return Reply.ok(new JsonPrimitive(String.join(",", changed)), "Account updated");
    }

    /** Links the Facebook account the token names; an empty token unlinks. */
    private Reply linkFacebook(Req r) {
        State.User u = r.user();
        String token = str(r.json(), "fb_token");
        if (Util.blank(token)) {
            u.facebookToken = null;
            u.facebookId = null;
            u.social.facebook = null;
            return Reply.ok(v.user(u, u), "Facebook unlinked");
        }
        long fbId = Util.derivedId("facebook:" + token);
        for (State.User other : s.users)
            if (other.id != u.id && (token.equals(other.facebookToken) || (other.facebookId != null && other.facebookId == fbId)))
                throw new ApiError(409, "This Facebook account is linked to another user");
        u.facebookToken = token;
        u.facebookId = fbId;
        return Reply.ok(v.user(u, u), "Facebook linked");
    }

    private Reply twitter(Req r) {
        State.User u = r.user();
        JsonObject b = r.json();
        if (Util.blank(str(b, "username"))) throw new ApiError(400, "username is required");
        u.social.twitter = str(b, "username").trim();
        Long followers = lng(b, "followers"), following = lng(b, "following");
        u.twitterFollowers = followers == null ? null : followers.intValue();
        u.twitterFollowing = following == null ? null : following.intValue();
        return Reply.ok(new JsonPrimitive(u.social.twitter), "Twitter linked");
    }

    /** InstagramToken {token}: answers with a long-lived token in data.token, as DataProcessor reads it. */
    private Reply connectInstagram(Req r) {
        State.User u = r.user();
        String token = str(r.json(), "token");
        if (Util.blank(token)) throw new ApiError(400, "token is required");
        u.instagramToken = "IGLL" + Util.randomCode(24);
        u.instagramId = Util.derivedId("instagram:" + token);
        JsonObject data = new JsonObject();
        data.addProperty("token", u.instagramToken);
        return Reply.ok(data, "Instagram connected");
    }

    /** Serves both InstagramUserData (username, followers, following) and InstagramCheckModel (+ posts). */
    private Reply instagramUser(Req r) {
        r.user();
        String name = r.vars.get("username");
        State.InstagramAccount acc = s.instagramAccounts.stream().filter(a -> a.username.equalsIgnoreCase(name)).findFirst().orElse(null);
        if (acc == null && s.users.stream().noneMatch(u -> name.equalsIgnoreCase(u.social.instagram)))
            throw new ApiError(404, "Instagram user not found");
        JsonObject data = new JsonObject();
        data.addProperty("username", acc == null ? name : acc.username);
        data.addProperty("followers", acc == null ? 0 : acc.followers);
        data.addProperty("following", acc == null ? 0 : acc.following);
        data.addProperty("posts", acc == null ? 0 : acc.posts);
        return Reply.ok(data);
    }

    // ---------------------------------------------------------------- categories

    /** includeAll=true lists every category with the user's choice; false lists the chosen ones. */
    private Reply categories(Req r) {
        State.User u = r.user();
        boolean all = r.qBool("includeAll");
        JsonArray list = new JsonArray();
        for (State.Category c : s.categories) {
            boolean chosen = u.categories.contains(c.id);
            if (!all && !chosen) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            o.addProperty("chosen", chosen);
            list.add(o);
        }
        return Reply.ok(list);
    }

    private Reply updateCategories(Req r) {
        State.User u = r.user();
        JsonArray ids = Req.arr(r.json(), "categories");
        if (ids == null) throw new ApiError(400, "categories is required");
        List<Long> chosen = new ArrayList<>();
        for (JsonElement e : ids) {
            long id = e.getAsLong();
            if (s.categories.stream().noneMatch(c -> c.id == id)) throw new ApiError(400, "Unknown category " + id);
            if (!chosen.contains(id)) chosen.add(id);
        }
        u.categories = chosen;
        return Reply.ok(new JsonPrimitive(chosen.size()), "Categories saved");
    }

    // ---------------------------------------------------------------- notifications

    private Reply unread(Req r) {
        State.User u = r.user();
        JsonObject data = new JsonObject();
        data.addProperty("notificationsUnread", s.notifications.stream().filter(n -> n.userId == u.id && !n.read).count());
        return Reply.ok(data);
    }

    /** Newest first; the page fetched counts as read. */
    private Reply notifications(Req r) {
        State.User u = r.user();
        List<State.Notification> mine = s.notifications.stream().filter(n -> n.userId == u.id)
                .sorted(Comparator.comparingLong((State.Notification n) -> n.at).reversed()).collect(Collectors.toList());
        List<State.Notification> page = Req.page(mine, r.qInt("offset", 0));
        page.forEach(n -> n.read = true);
        return Reply.ok(Views.array(page.stream().map(v::notification).collect(Collectors.toList())));
    }

    // ---------------------------------------------------------------- delivery info, claimed items

    /** The user's delivery info, made from their profile the first time it is asked for. */
    static State.Delivery deliveryOf(State s, State.User u) {
        if (u.delivery == null) {
            State.Delivery d = new State.Delivery();
            d.id = u.id;
            d.firstName = u.firstName;
            d.lastName = u.lastName;
            d.email = u.email;
            d.birthday = u.dob;
            d.createdAt = d.updatedAt = System.currentTimeMillis();
            u.delivery = d;
        }
        return u.delivery;
    }

    /** Applies DeliveryInfoRequestModel / DeliveryInfo fields: null keeps a value, "" clears it. */
    static void applyDelivery(State.Delivery d, JsonObject b) {
        if (b == null) throw new ApiError(400, "Delivery info is required");
        if (Util.blank(str(b, "firstName")) || Util.blank(str(b, "lastName")))
            throw new ApiError(400, "First and last name are required");
        String[] keys = {"firstName", "lastName", "birthday", "email", "address", "city", "postalNumber", "phoneNumber"};
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) values[i] = str(b, keys[i]);
        if (!Util.blank(values[3]) && !Util.validEmail(values[3])) throw new ApiError(400, "Please enter a valid e-mail address");
        if (values[0] != null) d.firstName = values[0];
        if (values[1] != null) d.lastName = values[1];
        if (values[2] != null) d.birthday = values[2].isEmpty() ? null : values[2];
        if (values[3] != null) d.email = values[3].isEmpty() ? null : values[3];
        if (values[4] != null) d.address = values[4].isEmpty() ? null : values[4];
        if (values[5] != null) d.city = values[5].isEmpty() ? null : values[5];
        if (values[6] != null) d.postalNumber = values[6].isEmpty() ? null : values[6];
        if (values[7] != null) d.phoneNumber = values[7].isEmpty() ? null : values[7];
        d.updatedAt = System.currentTimeMillis();
    }

    private JsonObject deliveryData(State.User u) {
        JsonObject data = new JsonObject();
        data.add("deliveryInfo", v.delivery(deliveryOf(s, u), u.id));
        return data;
    }

    private Reply saveDelivery(Req r) {
        State.User u = r.user();
        applyDelivery(deliveryOf(s, u), r.json());
        return Reply.ok(deliveryData(u), "Delivery info saved");
    }

    private Reply claimedItems(Req r) {
        State.User u = r.user();
        return Reply.ok(Views.array(Req.page(v.claimedItems(u), r.qInt("offset", 0))));
    }
}
