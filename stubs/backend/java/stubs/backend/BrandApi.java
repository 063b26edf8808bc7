// Stand-in for the app's backend, which can't be had: brands, home cells (buckets, search, member
// filter), joining, invite codes, stickers, the brand store, checkout and receipts.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import static stubs.backend.Req.lng;
import static stubs.backend.Req.obj;
import static stubs.backend.Req.str;

final class BrandApi {
    private final State s;
    private final Views v;

    BrandApi(BackendServer srv) {
        this.s = srv.state;
        this.v = srv.views;
        srv.route("GET", "/api/brand/homeCell", this::homeCells);
        srv.route("POST", "/api/brand/suggest", this::suggest);
        srv.route("POST", "/api/brand/store/checkout", this::checkout);
        srv.route("POST", "/api/brand/product/{productId}/registerView", r -> productCount(r, "productView"));
        srv.route("POST", "/api/brand/product/{productId}/registerClick", r -> productCount(r, "productClick"));
        srv.route("GET", "/api/brand/order/{orderId}/receipt", this::receipt);
        srv.route("GET", "/api/brand/{brandId}", r -> Reply.ok(v.brand(brand(r), r.user())));
        srv.route("GET", "/api/brand/{brandId}/store", this::store);
        srv.route("GET", "/api/brand/{brandId}/invitecodes", this::inviteCodes);
        srv.route("GET", "/api/brand/{brandId}/stickers", this::stickers);
        srv.route("POST", "/api/brand/{brandId}/join", this::join);
        srv.route("POST", "/api/brand/{brandId}/opened", this::opened);
    }

    private State.Brand brand(Req r) {
        State.Brand b = s.brand(r.id("brandId"));
        if (b == null) throw new ApiError(404, "No such brand");
        return b;
    }

    // ---------------------------------------------------------------- home cells

    /**
     * Without parentBucketID the root cells (parent 0); with it, that bucket's cells. A query
     * searches cell and brand names (everywhere, or inside the bucket). member=true keeps only
     * brands the user (userId, else the caller) belongs to, from every level.
     */
    private Reply homeCells(Req r) {
        State.User viewer = r.user();
        Long bucket = r.qLong("parentBucketID");
        String query = Util.blank(r.q("query")) ? null : r.q("query").trim().toLowerCase(Locale.ROOT);
        boolean member = r.qBool("member");
        Long userId = r.qLong("userId");
        State.User subject = viewer;
        if (userId != null) {
            subject = s.user(userId);
            if (subject == null) throw new ApiError(404, "No such user");
            if (subject.id != viewer.id && subject.settings.privateAccount) return Reply.ok(new JsonArray());
        }
        List<JsonObject> out = new ArrayList<>();
        Set<Long> seenBrands = new HashSet<>();
        boolean everywhere = bucket == null && (query != null || member);
        for (State.HomeCell c : s.homeCells) {
            if (bucket != null ? c.parentBucketID != bucket : !everywhere && c.parentBucketID != 0) continue;
            State.Brand b = c.type == 0 && c.brandId != null ? s.brand(c.brandId) : null;
            if (query != null) {
                String name = (c.name != null ? c.name : "") + " " + (b != null ? b.name + " " + b.hashtag : "");
                if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
            }
            if (member && (b == null || s.rank(subject, b.id) < 0)) continue;
            if (b != null && !seenBrands.add(b.id)) continue;
            out.add(v.homeCell(c, viewer));
        }
        return Reply.ok(Views.array(Req.page(out, r.qInt("offset", 0))));
    }

    private Reply suggest(Req r) {
        State.User u = r.user();
        String name = str(r.json(), "name");
        if (Util.blank(name)) throw new ApiError(400, "A brand name is required");
        if (s.brands.stream().anyMatch(b -> b.name.equalsIgnoreCase(name.trim())))
            return Reply.refuse(name.trim() + " is already on Veltelor");
        State.Suggestion sg = new State.Suggestion();
        sg.userId = u.id;
        sg.name = name.trim();
        sg.at = System.currentTimeMillis();
        s.suggestions.add(sg);
        return Reply.ok(new JsonPrimitive(sg.name), "Thanks for suggesting " + sg.name);
    }

    // ---------------------------------------------------------------- membership

    /**
     * JoinRequest {message, inviteCode, instagramImages}. A valid invite code (the brand's own, or
     * a member's unused one) makes the caller a member: data.code 0, the new rank. Without one, an
     * open brand accepts at once (code 0) and an invite-only brand records a pending request
     * (rank -1; data.code is the positive request id).
     */
    private Reply join(Req r) {
        State.User u = r.user();
        State.Brand b = brand(r);
        JsonObject body = r.json();
        String code = Util.blank(str(body, "inviteCode")) ? null : str(body, "inviteCode").trim();
        String message = str(body, "message");
        State.Membership m = s.membership(u, b.id);
        if (m != null && m.rank >= 0) return Reply.refuse("You are already a member of " + b.name);
        State.JoinRequest jr = new State.JoinRequest();
        jr.id = s.nextId(s.joinRequests, 0);
        jr.brandId = b.id;
        jr.userId = u.id;
        jr.message = message;
        jr.inviteCode = code;
        jr.instagramImages = new ArrayList<>();
        if (Req.arr(body, "instagramImages") != null)
            Req.arr(body, "instagramImages").forEach(e -> jr.instagramImages.add(e.getAsString()));
        jr.at = System.currentTimeMillis();
        if (code != null) {
            State.User owner = null;
            boolean valid = b.inviteCodes.stream().anyMatch(c -> c.equalsIgnoreCase(code));
            if (!valid) for (State.User other : s.users) {
                if (other.id != u.id && s.inviteCodes(other, b).stream().anyMatch(c -> c.equalsIgnoreCase(code))) {
                    owner = other;
                    valid = true;
                    break;
                }
            }
            if (!valid) return Reply.refuse("This invite code is not valid");
            s.joinRequests.add(jr);
            if (owner != null) {
                State.Membership om = s.membership(owner, b.id);
                if (!b.unlimitedInviteCode) om.usedInviteCodes.add(code.toUpperCase(Locale.ROOT));
                om.points += b.friendPoints;
            }
            return accept(u, b, m);
        }
        if (Util.blank(message) && (jr.instagramImages.isEmpty())) throw new ApiError(400, "A message or an invite code is required");
        s.joinRequests.add(jr);
        if (!b.inviteOnly) return accept(u, b, m);
        if (m == null) {
            m = new State.Membership();
            m.brandId = b.id;
            u.memberships.add(m);
        }
        m.rank = State.PENDING;
        JsonObject data = new JsonObject();
        data.addProperty("code", jr.id);
        return Reply.ok(data, "Your request to join " + b.name + " was sent");
    }

    private Reply accept(State.User u, State.Brand b, State.Membership m) {
        if (m == null) {
            m = new State.Membership();
            m.brandId = b.id;
            u.memberships.add(m);
        }
        m.rank = 0;
        m.opened = false;
        State.Notification n = new State.Notification();
        n.id = s.nextId(s.notifications, 0);
        n.userId = u.id;
        n.type = "BRAND_ACCEPTED_JOIN_REQUEST";
        n.text = "Welcome to " + b.name + "! You are now a member.";
        n.brandId = b.id;
        n.at = System.currentTimeMillis();
        s.notifications.add(n);
        JsonObject data = new JsonObject();
        data.addProperty("code", 0);
        return Reply.ok(data, "You are now a member of " + b.name);
    }

    private Reply opened(Req r) {
        State.User u = r.user();
        State.Brand b = brand(r);
        s.count("brandOpened:" + b.id);
        State.Membership m = s.membership(u, b.id);
        if (m == null || m.rank < 0) return Reply.refuse("You are not a member of " + b.name);
        m.opened = true;
        return Reply.ok(new JsonPrimitive("opened"), "Brand opened");
    }

    private Reply inviteCodes(Req r) {
        State.User u = r.user();
        State.Brand b = brand(r);
        if (s.rank(u, b.id) < 0) throw new ApiError(403, "Only members can invite friends");
        return Reply.ok(Views.strings(s.inviteCodes(u, b)));
    }

    private Reply stickers(Req r) {
        r.user();
        State.Brand b = brand(r);
        List<JsonObject> list = s.stickers.stream().filter(st -> st.brandId == b.id).map(v::sticker).collect(Collectors.toList());
        return Reply.ok(Views.array(Req.page(list, r.qInt("offset", 0))));
    }

    // ---------------------------------------------------------------- store

    private Reply store(Req r) {
        State.User u = r.user();
        State.Brand b = brand(r);
        List<JsonObject> items = b.storeEnabled ? s.products.stream().filter(p -> p.brandId == b.id && p.active)
                .map(p -> v.product(p, u)).collect(Collectors.toList()) : List.of();
        JsonObject data = new JsonObject();
        data.add("products", Views.array(Req.page(items, r.qInt("offset", 0))));
        return Reply.ok(data, b.storeEnabled ? "OK" : b.name + " has no store");
    }

    private Reply productCount(Req r, String counter) {
        State.User u = r.user();
        State.Product p = s.product(r.id("productId"));
        if (p == null) throw new ApiError(404, "No such product");
        s.count(counter + ":" + p.id);
        if (counter.equals("productView")) p.viewers.add(u.id);
        return Reply.ok(new JsonPrimitive(counter), "Counted");
    }

    /** CheckoutRequestModel {productId, deliveryInfo}: checks stock and brand points, makes the order. */
    private Reply checkout(Req r) {
        State.User u = r.user();
        JsonObject body = r.json();
        Long productId = lng(body, "productId");
        State.Product p = productId == null ? null : s.product(productId);
        if (p == null) throw new ApiError(404, "No such product");
        State.Brand b = s.brand(p.brandId);
        State.Membership m = s.membership(u, b.id);
        long now = System.currentTimeMillis();
        // The messages are the ones CheckoutPresenter tells apart.
        if (!b.storeEnabled) throw new ApiError(400, "Brand store is disabled");
        if (!p.active || (p.expiresAt != null && now > p.expiresAt)) throw new ApiError(400, "Product is not available");
        if (m == null || m.rank < 0 || m.points < p.pointsRequired) throw new ApiError(403, "Not eligible for this product");
        if (p.stock <= 0) throw new ApiError(400, "Out of stock");
        State.Delivery given = new State.Delivery();
        UserApi.applyDelivery(given, obj(body, "deliveryInfo"));
        State.Delivery mine = UserApi.deliveryOf(s, u);
        UserApi.applyDelivery(mine, obj(body, "deliveryInfo"));
        given.id = mine.id;
        given.createdAt = mine.createdAt;
        State.Order o = new State.Order();
        o.id = s.nextId(s.orders, 9000);
        o.orderNumber = String.format("VT-%06d", o.id);
        o.userId = u.id;
        o.productId = p.id;
        o.brandId = b.id;
        o.points = p.pointsRequired;
        o.delivery = given;
        o.at = now;
        s.orders.add(o);
        m.points -= p.pointsRequired;
        p.stock--;
        p.sold++;
        return Reply.ok(v.receipt(o), "Order " + o.orderNumber + " placed");
    }

    private Reply receipt(Req r) {
        State.User u = r.user();
        State.Order o = s.order(r.id("orderId"));
        if (o == null || o.userId != u.id) throw new ApiError(404, "No such order");
        return Reply.ok(v.receipt(o));
    }
}
