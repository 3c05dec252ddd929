// Stand-in for the app's REST backend (the server behind AppUtility.webServiceUrl), for local runs and tests:
// a small in-memory HTTP server on loopback. Its catalogue is the data file /backendstub/catalogue.json beside it.
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Answers the calls the app makes to its backend, with the status codes and JSON keys its callers
 * read. Paths are matched case-insensitively; dates go out as "/Date(ms)/".
 */
public class BackendServer {

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Store db = new Store();
    private final JsonObject catalogue;
    private String versionNumber;
    private boolean forceUpdate;

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backendstub/catalogue.json")) {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject v = catalogue.getAsJsonObject("version");
        versionNumber = v.get("versionNumber").getAsString();
        forceUpdate = v.get("forceUpdate").getAsBoolean();
        for (JsonElement e : catalogue.getAsJsonArray("services"))
            db.nextService = Math.max(db.nextService, e.getAsJsonObject().get("serviceId").getAsInt() + 1);
        if (catalogue.has("users")) for (JsonElement e : catalogue.getAsJsonArray("users")) seedUser(e.getAsJsonObject());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts the server on the loopback port given (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets the version the version check answers with. */
    public synchronized void setVersion(String versionNumber, boolean forceUpdate) {
        this.versionNumber = versionNumber;
        this.forceUpdate = forceUpdate;
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url());
    }

    // ------------------------------------------------------------------ plumbing

    static class Req {
        String method, path, authToken, contentType;
        Map<String, String> q = new HashMap<>();
        byte[] body;
        JsonObject json;

        String q(String k) { String v = q.get(k.toLowerCase()); return v == null ? "" : v.trim(); }
        int qi(String k) { return toInt(q(k)); }
        double qd(String k) { return toDouble(q(k)); }

        String j(String k) {
            if (json == null) return "";
            for (Map.Entry<String, JsonElement> e : json.entrySet())
                if (e.getKey().equalsIgnoreCase(k) && !e.getValue().isJsonNull())
                    return e.getValue().isJsonPrimitive() ? e.getValue().getAsString().trim() : e.getValue().toString();
            return "";
        }
        boolean has(String k) { return !j(k).isEmpty(); }
    }

    static class Res {
        int status; byte[] body; String type = "application/json; charset=utf-8";
        Res(int status, byte[] body) { this.status = status; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            String p = ex.getRequestURI().getPath().toLowerCase();
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            if (p.startsWith("/api/")) p = p.substring(5); else if (p.equals("/api")) p = ""; else if (p.startsWith("/")) p = p.substring(1);
            r.path = p;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                r.q.put(URLDecoder.decode(k, "UTF-8").toLowerCase(), URLDecoder.decode(v, "UTF-8"));
            }
            r.authToken = ex.getRequestHeaders().getFirst("Auth-Token");
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.body = readAll(ex.getRequestBody());
            if (r.body.length > 0 && (r.contentType == null || !r.contentType.toLowerCase().startsWith("multipart"))) {
                try {
                    JsonElement el = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
                    if (el.isJsonObject()) r.json = el.getAsJsonObject();
                } catch (RuntimeException ignored) {
                }
            }
            synchronized (this) {
                res = route(r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = json(400, status("Bad Request"));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private Res json(int status, Object body) {
        return new Res(status, (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8));
    }

    private Res audio(byte[] data) {
        if (data == null) return json(404, status("Not Found"));
        Res r = new Res(200, data);
        r.type = "audio/aac";
        return r;
    }

    private static Map<String, Object> status(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("isSuccessful", false);
        m.put("statusString", s);
        return m;
    }

    private static Map<String, Object> ok(String s) {
        Map<String, Object> m = status(s);
        m.put("isSuccessful", true);
        return m;
    }

    static String date(long ms) { return "/Date(" + ms + ")/"; }

    static int toInt(String s) {
        try { return (int) Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static double toDouble(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Req r) {
        int size = r.qi("pPageSize"), index = Math.max(1, r.qi("pPageIndex"));
        for (Map<String, Object> m : rows) m.put("totalRecords", String.valueOf(rows.size()));
        if (size <= 0) return rows;
        int from = (index - 1) * size;
        return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    // ------------------------------------------------------------------ catalogue

    private JsonObject service(int id) {
        for (JsonElement e : catalogue.getAsJsonArray("services"))
            if (e.getAsJsonObject().get("serviceId").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject category(int id) {
        for (JsonElement e : catalogue.getAsJsonArray("categories"))
            if (e.getAsJsonObject().get("categoryId").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private String serviceName(int id) { JsonObject s = service(id); return s == null ? "" : s.get("serviceName").getAsString(); }

    private int categoryOf(int serviceId) { JsonObject s = service(serviceId); return s == null ? 0 : s.get("categoryId").getAsInt(); }

    private String categoryName(int id) { JsonObject c = category(id); return c == null ? "" : c.get("categoryName").getAsString(); }

    private double marketRate(int categoryId) { JsonObject c = category(categoryId); return c == null ? 0 : c.get("marketRate").getAsDouble(); }

    private double creditOf(String list, String key, String value) {
        for (JsonElement e : catalogue.getAsJsonArray(list))
            if (e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value.trim())) return e.getAsJsonObject().get("credit").getAsDouble();
        return -1;
    }

    private List<Integer> serviceIds(String categoriesCsv) {
        List<Integer> ids = new ArrayList<>();
        List<String> cats = categoriesCsv.isEmpty() ? null : Arrays.asList(categoriesCsv.split(","));
        for (JsonElement e : catalogue.getAsJsonArray("services")) {
            JsonObject s = e.getAsJsonObject();
            if (cats == null || cats.contains(s.get("categoryId").getAsString())) ids.add(s.get("serviceId").getAsInt());
        }
        return ids;
    }

    private void seedUser(JsonObject o) {
        Store.User u = newUser();
        u.userName = o.get("userName").getAsString();
        u.email = u.userName;
        u.password = o.get("password").getAsString();
        u.firstName = str(o, "firstName"); u.lastName = str(o, "lastName"); u.businessName = str(o, "businessName");
        u.phone = str(o, "phone"); u.mobile = str(o, "mobile"); u.address = str(o, "address");
        u.city = str(o, "city"); u.state = str(o, "state"); u.country = str(o, "country");
        u.website = str(o, "website"); u.description = str(o, "description");
        u.latitude = o.has("latitude") ? o.get("latitude").getAsDouble() : 0;
        u.longitude = o.has("longitude") ? o.get("longitude").getAsDouble() : 0;
        u.business = o.has("isBusiness") && o.get("isBusiness").getAsBoolean();
        if (o.has("services")) for (JsonElement s : o.getAsJsonArray("services")) u.services.add(s.getAsInt());
        if (o.has("credit")) u.ledger.add(new Store.Entry("Opening balance", o.get("credit").getAsDouble(), 0));
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private Store.User newUser() {
        Store.User u = new Store.User();
        u.id = db.nextUser++;
        u.inviteCode = "INV" + (10000 + u.id);
        db.users.put(u.id, u);
        return u;
    }

    // ------------------------------------------------------------------ routes

    private Res route(Req r) {
        switch (r.path) {
            case "setting/getversion": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("versionNumber", versionNumber);
                m.put("forceUpdate", forceUpdate);
                return json(200, m);
            }
            case "userregistration/obtainloginkey": return login(r);
            case "userprofile/getuseremailifexists": return json(db.byName(r.q("pUserEmail")) == null ? 200 : 403, "\"\"");
            case "userregistration/registermember":
            case "userregistration":
            case "userregistration/postcompleteprofile": return register(r);
            case "userregistration/profileinfo": return profileInfo(r);
            case "userregistration/profileservices": {
                Store.User u = db.users.get(toInt(r.j("UserId")));
                if (u == null) return json(400, status("Invalid User"));
                setServices(u, r.j("strServices"));
                return json(200, ok("Succeeded"));
            }
            case "userregistration/consumepromocode": return promo(r);
            case "userregistration/getinvitecode": {
                Store.User u = db.users.get(r.qi("pProfileId"));
                if (u == null) return json(400, status("Invalid User"));
                return json(202, ok(u.inviteCode + ";" + u.userName));
            }
            case "setting/get": {
                String key = r.q("pUserKey");
                for (Store.User u : db.users.values()) {
                    boolean match = r.q("pKeyType").equals("2")
                            ? key.replaceAll("[^0-9]", "").length() > 0 && (digits(u.phone).endsWith(digits(key)) || digits(u.mobile).endsWith(digits(key)))
                            : u.email.equalsIgnoreCase(key) || u.userName.equalsIgnoreCase(key);
                    if (match) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("phone", u.mobile.isEmpty() ? u.phone : u.mobile);
                        m.put("userID", String.valueOf(u.id));
                        m.put("email", u.email);
                        return json(200, m);
                    }
                }
                return json(404, status("Not Found"));
            }
            case "setting/postresetpassword": {
                Store.User u = db.users.get(r.qi("pUserId"));
                if (u == null || r.q("strPassword").isEmpty()) return json(400, status("Invalid Input"));
                u.password = r.q("strPassword");
                u.token = "";
                return json(200, ok("Password Changed"));
            }
            case "setting/resetpassword": {
                Store.User u = db.byToken(r.authToken);
                if (u == null || u.id != toInt(r.j("UserID"))) return json(401, status("Unauthorized"));
                if (r.j("Password").isEmpty()) return json(400, status("Invalid Input"));
                u.password = r.j("Password");
                return json(202, ok("Password Changed"));
            }
            case "setting/signout":
            case "setting/getsignout": {
                Store.User u = db.users.get(r.qi("pUserId"));
                if (u == null) return json(400, status("Invalid User"));
                u.token = "";
                return json(200, ok("Successfully logged out"));
            }
            case "servicescategories/postprivatekey": return postPrivateKey(r.qi("userId"), r.qi("serviceId"), r.q("privateKey"), !r.q("saveKey").equals("0"));
            case "servicescategories/getserviceprivatekeybyuser": return privateKeys(r);
            case "orderservices/get":
            case "myleads/getserviceslist": {
                Store.User u = db.users.get(r.qi("pUserId"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int id : serviceIds(r.q("strCategories"))) {
                    Map<String, Object> m = serviceRow(id, u);
                    m.put("selected", u != null && u.services.contains(id) ? 1 : 0);
                    // these callers read the key itself (the supplier's email), empty when none is set
                    String key = "";
                    if (u != null) for (String k : u.keys) if (k.startsWith(id + ":")) key = db.users.get(toInt(k.substring(k.indexOf(':') + 1))).email;
                    m.put("privateKey", key);
                    rows.add(m);
                }
                return json(200, rows);
            }
            case "servicescategories": return r.method.equals("POST") ? addService(r) : categories(null);
            case "myleads/getcategorieslist": return categories(db.users.get(r.qi("pUserId")));
            case "servicescategories/getuserservices": {
                Store.User u = db.users.get(r.qi("pUserId"));
                List<Map<String, Object>> rows = new ArrayList<>();
                if (u != null) for (int id : u.services) rows.add(serviceRow(id, null));
                rows.sort((a, b) -> Integer.compare((Integer) a.get("categoryId"), (Integer) b.get("categoryId")));
                return json(200, rows);
            }
            case "servicescategories/getvendorservices": {
                Store.User vendor = db.users.get(r.qi("pSupplierId"));
                Store.User viewer = db.byToken(r.authToken);
                if (vendor == null) return json(400, status("Invalid Vendor"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int id : vendor.services) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("serviceId", String.valueOf(id));
                    m.put("serviceName", serviceName(id));
                    m.put("privateKey", viewer != null && viewer.keys.contains(id + ":" + vendor.id) ? 1 : 0);
                    rows.add(m);
                }
                Map<String, Object> m = ok("Successful");
                m.put("isSuccessful", "true");
                m.put("vendorServices", rows);
                return json(200, m);
            }
            case "userprofile/get":
            case "userprofile/getleadstatus":
            case "userprofile/getrequeststatus": return orderStatus(r);
            case "userorder/getorderaudiofile": {
                Store.Order o = db.orders.get(r.qi("pOrderId"));
                return audio(o == null ? null : o.audio);
            }
            case "voiceservice/getvoicemessage": {
                Store.Voice v = db.voices.get(r.qi("pVoiceId"));
                return audio(v == null ? null : v.audio);
            }
            case "userorder/getreviewaudiofile": {
                Store.Review v = db.reviews.get(r.qi("pRowId"));
                return audio(v == null ? null : v.audio);
            }
            case "orderservices/postacceptorder": return accept(db.users.get(r.qi("pUserId")), r.qi("pOrderId"), null);
            case "orderservices/acceptorderwithcredit": {
                Store.User u = db.users.get(toInt(r.j("UserId")));
                if (!r.j("IsAccepted").equals("1") && !r.j("IsAccepted").equalsIgnoreCase("true")) return json(400, status("Invalid Input"));
                return accept(u, toInt(r.j("OrderId")), r.has("UserAcceptedCreditValue") ? toDouble(r.j("UserAcceptedCreditValue")) : null);
            }
            case "userorder/getorderlist": return orderList(r);
            case "myleads/getleadsbypage": return leadList(r);
            case "orderservices/postarchive": return archive(r);
            case "responseservice/getsupplierlistbyorderid": return suppliersOfOrder(r);
            case "voiceservice/get": return conversation(r);
            case "voiceservice": return postVoice(r);
            case "uctmhistory/getcreditsummary": {
                Store.User u = db.users.get(r.qi("pProfileID"));
                if (u == null) return json(400, status("Invalid User"));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("creditSummaryID", u.id);
                m.put("userID", u.id);
                m.put("totalCredit", u.balance());
                Store.Entry last = u.ledger.isEmpty() ? null : u.ledger.get(u.ledger.size() - 1);
                m.put("isPurchaseTransaction", last != null && last.purchased > 0);
                m.put("lastCreditValue", last == null ? 0 : (last.purchased > 0 ? last.purchased : last.consumed));
                m.put("transactionDesc", last == null ? "" : last.desc);
                m.put("modifiedOn", date(last == null ? u.registered : last.date));
                return json(200, m);
            }
            case "uctmhistory/getcredithistory": {
                Store.User u = db.users.get(r.qi("pProfileID"));
                List<Map<String, Object>> rows = new ArrayList<>();
                if (u != null) for (int i = u.ledger.size() - 1; i >= 0; i--) {
                    Store.Entry e = u.ledger.get(i);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("transactionDesc", e.desc);
                    m.put("creditPurchased", e.purchased);
                    m.put("creditConsumed", e.consumed);
                    m.put("transactionDate", date(e.date));
                    rows.add(m);
                }
                return json(200, rows);
            }
            case "uctmhistory/sharecoin": return shareCoin(r);
            case "uctmhistory/cardtopup": return cardTopUp(r);
            case "uctmhistory/validateandroidreceipt": return receipt(r);
            case "marketstatus/getmarketindustrystatus": return marketStatus(r.qi("pIndustryid"));
            case "marketstatus/marketview": return marketView();
            case "marketstatus/getservicevendorinfo": {
                Store.User u = db.users.get(r.qi("pUserID"));
                List<Store.User> list = suppliersNear(r.qi("pServiceid"), r.qd("pConsumerLatitude"), r.qd("pConsumerLongitude"), radius(r), u, r.q("isPrivateKey").equals("1"));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("serviceVendorCount", list.size());
                m.put("isPrivateKeyFound", u != null && !suppliersNear(r.qi("pServiceid"), 0, 0, -1, u, true).isEmpty());
                return json(202, m);
            }
            case "responseservice/getsupplierlistbyserviceid": {
                Store.User u = db.users.get(r.qi("pUserID"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Store.User s : suppliersNear(r.qi("pServiceId"), r.qd("pConsumerLatitude"), r.qd("pConsumerLongitude"), radius(r), u, r.q("isPrivateKey").equals("1")))
                    rows.add(supplierRow(s, r.qd("pConsumerLatitude"), r.qd("pConsumerLongitude")));
                return json(202, page(rows, r));
            }
            case "responseservice/getnearbysupplier": {
                double lat = r.qd("pConsumerLatitude"), lng = r.qd("pConsumerLongitude");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Store.User s : db.users.values()) {
                    if (s.services.isEmpty() || Store.distanceKm(lat, lng, s.latitude, s.longitude) > radius(r)) continue;
                    if (!r.q("pCountry").isEmpty() && !s.country.isEmpty() && !s.country.equalsIgnoreCase(r.q("pCountry"))) continue;
                    Map<String, Object> m = supplierRow(s, lat, lng);
                    List<String> cats = new ArrayList<>();
                    for (int id : s.services) { String c = categoryName(categoryOf(id)); if (!cats.contains(c)) cats.add(c); }
                    m.put("categories", String.join(", ", cats));
                    rows.add(m);
                }
                return json(202, page(rows, r));
            }
            case "orderservices/getregionalservices": {
                Store.User u = db.users.get(r.qi("pUserId"));
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int id : serviceIds("")) {
                    Map<String, Object> m = serviceRow(id, u);
                    m.put("selected", u != null && u.services.contains(id) ? 1 : 0);
                    m.put("orderCount", orderCount(id, null));
                    rows.add(m);
                }
                return json(202, rows);
            }
            case "orderservices/getfavoriteservices": {
                Store.User u = db.users.get(r.qi("pUserId"));
                List<Map<String, Object>> rows = new ArrayList<>();
                if (u != null) for (int id : serviceIds("")) {
                    int n = orderCount(id, u);
                    if (n == 0) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("serviceId", id);
                    m.put("serviceName", serviceName(id));
                    m.put("orderCount", String.valueOf(n));
                    rows.add(m);
                }
                rows.sort((a, b) -> Integer.parseInt((String) b.get("orderCount")) - Integer.parseInt((String) a.get("orderCount")));
                return json(200, rows);
            }
            case "userorder/postorder":
            case "userorder/postbroadcastorder": return postOrder(r);
            case "userorder/postreview": return postReview(r);
            case "userorder/getreviewhistory": {
                int profile = r.qi("pProfileId");
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Store.Review v : db.reviews.values()) {
                    if (v.to != profile) continue;
                    Store.User from = db.users.get(v.from);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("rowId", String.valueOf(v.rowId));
                    m.put("orderId", String.valueOf(v.orderId));
                    Store.Order o = db.orders.get(v.orderId);
                    m.put("orderBy", String.valueOf(o == null ? 0 : o.consumerId));
                    m.put("serviceId", String.valueOf(v.serviceId));
                    m.put("serviceName", v.serviceName.isEmpty() ? serviceName(v.serviceId) : v.serviceName);
                    m.put("review_From", String.valueOf(v.from));
                    m.put("review_To", String.valueOf(v.to));
                    m.put("reviewerName", from == null ? "" : from.firstName);
                    m.put("modifiedOn", date(v.date));
                    m.put("rating", String.valueOf(v.rating));
                    m.put("remarks", v.remarks);
                    m.put("reviewAudioFileDuration", v.duration);
                    rows.add(0, m);
                }
                return json(200, page(rows, r));
            }
            case "activitylog/get": return activityLog(r);
            case "userprofile/getmemberprofile": {
                Store.User u = db.users.get(r.qi("pProfileid"));
                if (u == null) return json(400, status("Invalid User"));
                Store.User viewer = db.byToken(r.authToken);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userId", String.valueOf(u.id));
                m.put("firstName", u.firstName);
                m.put("lastName", u.lastName);
                m.put("email", u.email);
                m.put("website", u.website);
                m.put("businessName", u.businessName);
                m.put("address", u.address);
                m.put("phone", u.phone);
                m.put("mobile", u.mobile);
                m.put("activity", u.business ? "Business" : "Consumer");
                m.put("description", u.description);
                m.put("registrationDate", date(u.registered));
                m.put("rating", rating(u.id));
                m.put("latitude", String.valueOf(u.latitude));
                m.put("longitude", String.valueOf(u.longitude));
                m.put("isContact", viewer != null && isContact(viewer, u.id));
                return json(200, m);
            }
            case "responseservice/gettopbrands": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Store.User s : db.users.values()) {
                    if (s.services.isEmpty() || !s.city.equalsIgnoreCase(r.q("pCity"))) continue;
                    if (!r.q("pCountry").isEmpty() && !s.country.equalsIgnoreCase(r.q("pCountry"))) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("supplierId", s.id);
                    m.put("supplierName", s.firstName);
                    m.put("businessName", s.businessName);
                    m.put("brandRating", rating(s.id));
                    rows.add(m);
                }
                rows.sort((a, b) -> Double.compare((Double) b.get("brandRating"), (Double) a.get("brandRating")));
                Map<String, Object> m = ok("Successful");
                m.put("topRatedVendor", rows);
                return json(200, m);
            }
            case "usercontacts/getcontacts": {
                Store.User u = db.users.get(r.qi("pUserId"));
                List<Map<String, Object>> rows = new ArrayList<>();
                if (u != null) for (Store.User s : db.users.values()) if (isContact(u, s.id)) rows.add(contactRow(s, true));
                return json(200, rows);
            }
            case "usercontacts/searchcontacts": {
                Store.User u = db.users.get(r.qi("pUserId"));
                String text = r.q("pSearchText").toLowerCase();
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Store.User s : db.users.values()) {
                    if (s.services.isEmpty() || (u != null && s.id == u.id) || text.isEmpty()) continue;
                    if ((s.firstName + " " + s.lastName + " " + s.businessName + " " + s.userName).toLowerCase().contains(text))
                        rows.add(contactRow(s, u != null && isContact(u, s.id)));
                }
                return json(202, rows);
            }
            case "usercontacts/postaddremove": {
                Store.User u = db.users.get(r.qi("pUserId")), s = db.users.get(r.qi("pSupplierId"));
                if (u == null || s == null || u == s) return json(400, status("Invalid Contact"));
                if (s.services.isEmpty()) return json(400, status("Contact offers no services"));
                for (int id : s.services) {
                    if (r.q("pAddRemove").equals("1")) u.keys.add(id + ":" + s.id); else u.keys.remove(id + ":" + s.id);
                }
                return json(200, ok(r.q("pAddRemove").equals("1") ? "Added" : "Removed"));
            }
            case "orderservices/postreportspam": {
                Store.Order o = db.orders.get(toInt(r.j("OrderId")));
                if (o == null || o.consumerId != toInt(r.j("ConsumerId")) || !o.leads.containsKey(toInt(r.j("SupplierId"))))
                    return json(400, status("Invalid Order"));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("orderId", o.id); m.put("consumerId", o.consumerId); m.put("supplierId", toInt(r.j("SupplierId")));
                m.put("spamTypeId", r.j("SpamTypeId")); m.put("spamDesc", r.j("SpamDesc")); m.put("date", date(System.currentTimeMillis()));
                db.spamReports.add(m);
                o.leads.get(toInt(r.j("SupplierId"))).archivedBySupplier = true;
                return json(200, ok("Reported"));
            }
            case "orderservices/postfinishorder": {
                Store.Order o = db.orders.get(toInt(r.j("OrderId")));
                if (o == null || o.consumerId != toInt(r.j("ConsumerId")) || !o.leads.containsKey(toInt(r.j("SupplierId"))))
                    return json(400, status("Invalid Order"));
                boolean finished = r.j("IsFinished").equalsIgnoreCase("true");
                o.finished = finished;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("orderId", o.id); m.put("supplierId", toInt(r.j("SupplierId"))); m.put("isFinished", finished);
                db.finishReports.add(m);
                return json(200, ok("Succeeded"));
            }
            default:
                return json(404, status("No such call: " + r.path));
        }
    }

    private static String digits(String s) { return s.replaceAll("[^0-9]", ""); }

    private static double radius(Req r) { double d = r.qd("pRadiusKM"); return d > 0 ? d : 20; }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> loginFields(Store.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userID", String.valueOf(u.id));
        m.put("firstName", u.firstName);
        m.put("lastName", u.lastName);
        m.put("tokenCell", u.token);
        m.put("sipUserName", "sip" + u.id);
        m.put("sipUserPassword", u.password);
        m.put("phone", u.phone);
        m.put("mobile", u.mobile);
        m.put("email", u.email);
        m.put("userName", u.userName);
        m.put("latitude", String.valueOf(u.latitude));
        m.put("longitude", String.valueOf(u.longitude));
        m.put("address", u.address);
        m.put("isBussiness", String.valueOf(u.business));
        m.put("inviteCode", u.inviteCode);
        m.put("isPromoActive", u.usedPromoCodes.isEmpty() ? "1" : "0");
        m.put("businessName", u.businessName);
        return m;
    }

    private Res login(Req r) {
        Store.User u = db.byName(r.j("UserName"));
        if (u == null || !u.password.equals(r.j("Password"))) return json(200, "null");
        u.token = UUID.randomUUID().toString().replace("-", "");
        if (r.has("PhoneId")) u.phoneId = r.j("PhoneId");
        return json(202, loginFields(u));
    }

    /** RegisterMember, userregistration and PostCompleteProfile: a new account, or an edit when UserId names one. */
    private Res register(Req r) {
        Store.User u = db.users.get(toInt(r.j("UserId")));
        String email = r.has("Email") ? r.j("Email") : r.j("UserName");
        if (u == null) {
            if (email.isEmpty() || (!r.has("Password") && !r.path.endsWith("postcompleteprofile"))) return json(200, "null");
            if (db.byName(email) != null || db.byName(r.j("UserName")) != null) return json(200, "null");
            u = newUser();
            u.userName = r.has("UserName") ? r.j("UserName") : email;
            u.email = email;
            u.password = r.j("Password");
            double credit = catalogue.has("signupCredit") ? catalogue.get("signupCredit").getAsDouble() : 0;
            if (credit > 0) u.ledger.add(new Store.Entry("Sign-up bonus", credit, 0));
        } else if (r.has("Password")) {
            u.password = r.j("Password");
        }
        if (r.has("FirstName")) u.firstName = r.j("FirstName");
        if (r.has("LastName")) u.lastName = r.j("LastName");
        if (r.has("BusinessName")) u.businessName = r.j("BusinessName");
        if (r.has("ProfessionalIdentity")) u.professionalIdentity = r.j("ProfessionalIdentity");
        if (r.has("Phone")) u.phone = r.j("Phone");
        if (r.has("Mobile")) u.mobile = r.j("Mobile");
        if (r.has("Address")) u.address = r.j("Address");
        if (r.has("City")) u.city = r.j("City");
        if (r.has("State")) u.state = r.j("State");
        if (r.has("Country")) u.country = r.j("Country");
        if (r.has("Website")) u.website = r.j("Website");
        if (r.has("Description")) u.description = r.j("Description");
        if (r.has("PhoneId")) u.phoneId = r.j("PhoneId");
        if (r.has("Latitude")) u.latitude = toDouble(r.j("Latitude"));
        if (r.has("Longitude")) u.longitude = toDouble(r.j("Longitude"));
        if (r.has("strServices")) setServices(u, r.j("strServices"));
        if (r.has("UserType")) u.business = r.j("UserType").equals("1") ? !u.services.isEmpty() || !u.businessName.isEmpty() : u.business;
        if (u.token.isEmpty()) u.token = UUID.randomUUID().toString().replace("-", "");
        return json(202, loginFields(u));
    }

    private void setServices(Store.User u, String csv) {
        u.services.clear();
        for (String s : csv.split(",")) if (toInt(s) > 0 && service(toInt(s)) != null) u.services.add(toInt(s));
        if (!u.services.isEmpty()) u.business = true;
    }

    private Res profileInfo(Req r) {
        Store.User u = db.users.get(toInt(r.j("UserId")));
        if (u == null) return json(400, status("Invalid User"));
        if (r.has("FirstName")) u.firstName = r.j("FirstName");
        if (r.has("BusinessName")) u.businessName = r.j("BusinessName");
        if (r.has("Website")) u.website = r.j("Website");
        if (r.has("Description")) u.description = r.j("Description");
        if (r.has("phone")) u.phone = r.j("phone");
        if (r.has("mobile")) u.mobile = r.j("mobile");
        return json(200, ok("Succeeded"));
    }

    private Res promo(Req r) {
        Store.User u = db.byToken(r.authToken);
        if (u == null || u.id != toInt(r.j("UserId"))) return json(401, status("Unauthorized"));
        String code = r.j("PromoCode").toUpperCase();
        double credit = creditOf("promoCodes", "code", code);
        Store.User inviter = null;
        if (credit < 0) {
            for (Store.User o : db.users.values()) if (o.inviteCode.equalsIgnoreCase(code) && o != u) inviter = o;
            if (inviter == null) return json(200, status("Invalid Promo Code"));
            credit = catalogue.has("signupCredit") ? catalogue.get("signupCredit").getAsDouble() : 0;
        }
        if (!u.usedPromoCodes.add(code)) return json(200, status("Promo Code Already Used"));
        u.ledger.add(new Store.Entry("Promo code " + code, credit, 0));
        if (inviter != null) {
            inviter.ledger.add(new Store.Entry("Invite reward from " + u.firstName, credit, 0));
            if (r.j("AddPrivateKey").equals("1")) for (int id : inviter.services) u.keys.add(id + ":" + inviter.id);
        }
        return json(202, ok(String.valueOf(u.balance())));
    }

    // ------------------------------------------------------------------ services and keys

    private Map<String, Object> serviceRow(int id, Store.User keysOf) {
        Map<String, Object> m = new LinkedHashMap<>();
        int cat = categoryOf(id);
        JsonObject s = service(id);
        m.put("serviceId", id);
        m.put("serviceName", serviceName(id));
        m.put("categoryId", cat);
        m.put("categoryName", categoryName(cat));
        m.put("addedBy", s != null && s.has("addedBy") ? s.get("addedBy").getAsInt() : 0);
        boolean key = false;
        if (keysOf != null) for (String k : keysOf.keys) if (k.startsWith(id + ":")) key = true;
        m.put("privateKey", key ? "1" : "0");
        return m;
    }

    private Res categories(Store.User u) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            int id = e.getAsJsonObject().get("categoryId").getAsInt();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("categoryId", id);
            m.put("categoryName", categoryName(id));
            boolean sel = false;
            if (u != null) for (int s : u.services) if (categoryOf(s) == id) sel = true;
            m.put("selected", sel ? 1 : 0);
            rows.add(m);
        }
        return json(200, rows);
    }

    private Res addService(Req r) {
        String name = r.j("ServiceName");
        int cat = toInt(r.j("CategoryId"));
        Store.User by = db.users.get(toInt(r.j("AddedBy")));
        if (by == null || category(cat) == null || name.isEmpty()) return json(200, "-400");
        for (JsonElement e : catalogue.getAsJsonArray("services"))
            if (e.getAsJsonObject().get("serviceName").getAsString().equalsIgnoreCase(name)) return json(200, "-403");
        JsonObject s = new JsonObject();
        int id = db.nextService++;
        s.addProperty("serviceId", id);
        s.addProperty("serviceName", name);
        s.addProperty("categoryId", cat);
        s.addProperty("addedBy", by.id);
        catalogue.getAsJsonArray("services").add(s);
        return json(200, String.valueOf(id));
    }

    private Res postPrivateKey(int userId, int serviceId, String supplierName, boolean save) {
        Store.User u = db.users.get(userId), s = db.byName(supplierName);
        if (u != null && supplierName.equals("0")) { // key "0": the user drops whatever key he holds for the service
            u.keys.removeIf(k -> k.startsWith(serviceId + ":"));
            return json(200, ok("Succeeded"));
        }
        if (u == null || s == null || s == u || !s.services.contains(serviceId)) return json(400, status("Invalid Private Key"));
        if (save) u.keys.add(serviceId + ":" + s.id); else u.keys.remove(serviceId + ":" + s.id);
        return json(200, ok("Succeeded"));
    }

    private Res privateKeys(Req r) {
        Store.User u = db.byToken(r.authToken);
        if (u == null || u.id != r.qi("pUserId")) return json(401, status("Unauthorized"));
        int serviceId = r.qi("pServiceId"), supplierId = r.qi("pSupplierId");
        if (supplierId != 0) {
            Store.User s = db.users.get(supplierId);
            if (s == null || !u.keys.contains(serviceId + ":" + supplierId)) return json(202, "null");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("privateKey", s.email);
            return json(202, m);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String k : u.keys) {
            String[] p = k.split(":");
            Store.User s = db.users.get(Integer.parseInt(p[1]));
            if (s == null || (serviceId != 0 && Integer.parseInt(p[0]) != serviceId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("supplierId", s.id);
            m.put("privateKey", s.email);
            m.put("supplierName", s.firstName);
            m.put("supplierAddress", s.address);
            m.put("supplierCity", s.city);
            m.put("supplierState", s.state);
            m.put("supplierCountry", s.country);
            rows.add(m);
        }
        return json(202, rows);
    }

    private boolean isContact(Store.User u, int supplierId) {
        for (String k : u.keys) if (k.endsWith(":" + supplierId)) return true;
        return false;
    }

    private Map<String, Object> contactRow(Store.User s, boolean exist) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("supplierID", s.id);
        m.put("firstName", s.firstName);
        m.put("userName", s.userName);
        m.put("businessName", s.businessName);
        m.put("country", s.country);
        m.put("website", s.website);
        m.put("exist", exist);
        return m;
    }

    /** Suppliers of the service within the radius (radius < 0: anywhere), or only those the user holds a key for. */
    private List<Store.User> suppliersNear(int serviceId, double lat, double lng, double radiusKm, Store.User u, boolean keysOnly) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User s : db.users.values()) {
            if (!s.services.contains(serviceId) || s == u) continue;
            if (radiusKm >= 0 && Store.distanceKm(lat, lng, s.latitude, s.longitude) > radiusKm) continue;
            if (keysOnly && (u == null || !u.keys.contains(serviceId + ":" + s.id))) continue;
            list.add(s);
        }
        return list;
    }

    private Map<String, Object> supplierRow(Store.User s, double lat, double lng) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("latitude", s.latitude);
        m.put("longitude", s.longitude);
        m.put("supplierName", s.businessName.isEmpty() ? s.firstName : s.businessName);
        m.put("supplierAddress", s.address);
        m.put("supplierId", s.id);
        m.put("distanceKM", Math.round(Store.distanceKm(lat, lng, s.latitude, s.longitude) * 100) / 100.0);
        return m;
    }

    private double rating(int userId) {
        double sum = 0;
        int n = 0;
        for (Store.Review v : db.reviews.values()) if (v.to == userId) { sum += v.rating; n++; }
        return n == 0 ? 0 : Math.round(sum / n * 10) / 10.0;
    }

    // ------------------------------------------------------------------ orders and leads

    private int orderCount(int serviceId, Store.User by) {
        int n = 0;
        for (Store.Order o : db.orders.values()) if (o.serviceId == serviceId && (by == null || o.consumerId == by.id)) n++;
        return n;
    }

    private Res postOrder(Req r) {
        Multipart m = Multipart.parse(r.contentType, r.body);
        Store.User u = db.users.get(toInt(m.field("UserId", "pUserId")));
        byte[] audio = m.file("File", "pFile");
        int serviceId = toInt(m.field("ServiceId"));
        if (u == null || audio == null || audio.length == 0 || service(serviceId) == null) return json(400, status("Invalid Input"));
        Store.Order o = new Store.Order();
        o.id = db.nextOrder++;
        o.consumerId = u.id;
        o.serviceId = serviceId;
        o.audio = audio;
        o.latitude = toDouble(m.field("Latitude"));
        o.longitude = toDouble(m.field("Longitude"));
        o.voiceDuration = pad(m.field("VoiceDuration", "pVoiceDuration"));
        o.country = m.field("Country"); o.city = m.field("City"); o.state = m.field("State"); o.address = m.field("Address");
        if (toDouble(m.field("RadiusKM")) > 0) o.radiusKm = toDouble(m.field("RadiusKM"));
        o.broadcastType = m.field("OrderBroadCastTypeID").isEmpty() ? 1 : toInt(m.field("OrderBroadCastTypeID"));
        int expValue = toInt(m.field("ExpirationValue"));
        if (expValue > 0) {
            long unit = m.field("ExpirationType").equals("2") ? 3600_000L : m.field("ExpirationType").equals("3") ? 60_000L : 86_400_000L;
            o.expires = o.date + expValue * unit;
        }
        List<Store.User> targets = new ArrayList<>();
        if (o.broadcastType == 2 || o.broadcastType == 3) {
            for (String id : m.field("FavoriteSuppliersID").split(",")) {
                Store.User s = db.users.get(toInt(id));
                if (s != null && s != u && s.services.contains(serviceId) && !targets.contains(s)) targets.add(s);
            }
        } else {
            targets = suppliersNear(serviceId, o.latitude, o.longitude, o.radiusKm, u, false);
        }
        for (Store.User s : targets) o.leads.put(s.id, new Store.Lead(s.id));
        db.orders.put(o.id, o);
        Map<String, Object> res = ok("Order Posted");
        res.put("orderId", o.id);
        res.put("suppliersCount", targets.size());
        return json(200, res);
    }

    private static String pad(String d) {
        d = d.trim();
        if (d.isEmpty()) return "00";
        return d.length() < 2 ? "0" + d : d;
    }

    private Res accept(Store.User u, int orderId, Double acceptedRate) {
        Store.Order o = db.orders.get(orderId);
        if (u == null) return json(400, status("Invalid User"));
        if (o == null || !o.leads.containsKey(u.id)) return json(200, status("Invalid Order"));
        Store.Lead lead = o.leads.get(u.id);
        if (lead.accepted) return json(202, ok("Accepted"));
        if (o.archivedByConsumer) return json(200, status("Archived by Consumer"));
        if (o.expired()) return json(200, status("Invalid Order"));
        double rate = marketRate(categoryOf(o.serviceId));
        if (acceptedRate != null && rate > acceptedRate + 1e-9) return json(200, status("Market Rate Increased, Request Suspended"));
        if (u.balance() + 1e-9 < rate) return json(200, status("Insufficient balance"));
        u.ledger.add(new Store.Entry("Accepted request " + o.id + " (" + serviceName(o.serviceId) + ")", 0, rate));
        lead.accepted = true;
        lead.read = true;
        lead.acceptedDate = System.currentTimeMillis();
        Map<String, Object> m = ok("Accepted");
        m.put("creditConsumed", rate);
        m.put("totalCredit", u.balance());
        return json(202, m);
    }

    private String orderStatusText(Store.Order o, Store.Lead l) {
        if (o.archivedByConsumer) return "Archived";
        if (l != null && l.accepted) return "Accepted";
        if (o.expired()) return "Expired";
        return "Pending";
    }

    private Res orderList(Req r) {
        int uid = r.qi("pUserId");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Order o : db.orders.values()) {
            if (o.consumerId != uid || o.archivedByConsumer) continue;
            int replies = 0;
            for (Store.Lead l : o.leads.values()) if (l.accepted) replies++;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("orderDate", date(o.date));
            m.put("serviceName", serviceName(o.serviceId));
            m.put("repliesCount", String.valueOf(replies));
            m.put("categoryName", categoryName(categoryOf(o.serviceId)));
            m.put("orderID", String.valueOf(o.id));
            m.put("serviceId", String.valueOf(o.serviceId));
            m.put("orderStatusTypeID", o.expired() ? "3" : replies > 0 ? "2" : "1");
            rows.add(0, m);
        }
        return json(200, page(rows, r));
    }

    private Res leadList(Req r) {
        int sid = r.qi("pSupplierId");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Store.Order o : db.orders.values()) {
            Store.Lead l = o.leads.get(sid);
            if (l == null || l.archivedBySupplier) continue;
            Store.User c = db.users.get(o.consumerId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("activityDate", date(l.accepted ? l.acceptedDate : o.date));
            m.put("categoryId", String.valueOf(categoryOf(o.serviceId)));
            m.put("orderStatus", orderStatusText(o, l));
            m.put("sipUserName", "sip" + o.consumerId);
            m.put("customerId", String.valueOf(o.consumerId));
            m.put("customerName", c == null ? "" : c.firstName);
            m.put("serviceName", serviceName(o.serviceId));
            m.put("serviceId", String.valueOf(o.serviceId));
            m.put("isReaded", String.valueOf(l.read));
            m.put("orderId", String.valueOf(o.id));
            rows.add(0, m);
        }
        return json(200, page(rows, r));
    }

    private Res archive(Req r) {
        List<Integer> orderIds = new ArrayList<>();
        for (String s : r.q("pOrderIds").split(",")) if (toInt(s) > 0) orderIds.add(toInt(s));
        int changed = 0;
        switch (r.q("pArchiveType")) {
            case "1": // the consumer archives their requests
                for (int id : orderIds) {
                    Store.Order o = db.orders.get(id);
                    if (o != null && o.consumerId == toInt(r.q("pConsumerIds"))) { o.archivedByConsumer = true; changed++; }
                }
                break;
            case "2": // the consumer drops suppliers from one request
                for (int id : orderIds) {
                    Store.Order o = db.orders.get(id);
                    if (o == null || o.consumerId != toInt(r.q("pConsumerIds"))) continue;
                    for (String s : r.q("pSupplierIds").split(",")) if (o.leads.remove(toInt(s)) != null) changed++;
                }
                break;
            case "3": // the supplier archives leads (all of them when no order is named)
                for (Store.Order o : db.orders.values()) {
                    Store.Lead l = o.leads.get(toInt(r.q("pSupplierIds")));
                    if (l != null && (orderIds.isEmpty() || orderIds.contains(o.id))) { l.archivedBySupplier = true; changed++; }
                }
                break;
            default:
                return json(400, status("Invalid Archive Type"));
        }
        if (changed == 0) return json(400, status("Nothing Archived"));
        return json(202, ok("Archived " + changed));
    }

    private Res suppliersOfOrder(Req r) {
        Store.Order o = db.orders.get(r.qi("pOrderId"));
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Store.Lead> leads = o == null ? new ArrayList<>() : new ArrayList<>(o.leads.values());
        leads.sort((a, b) -> Boolean.compare(b.accepted, a.accepted)); // those who answered first, then those the order reached
        for (Store.Lead l : leads) {
            Store.User s = db.users.get(l.supplierId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("acceptedDate", date(l.accepted ? l.acceptedDate : l.date));
            m.put("supplierName", s.firstName);
            m.put("orderLatitude", String.valueOf(o.latitude));
            m.put("orderLongitude", String.valueOf(o.longitude));
            m.put("supplierLatitude", String.valueOf(s.latitude));
            m.put("supplierLongitude", String.valueOf(s.longitude));
            m.put("isAccepted", String.valueOf(l.accepted));
            m.put("supplierId", String.valueOf(s.id));
            m.put("orderId", String.valueOf(o.id));
            m.put("sipUserName", "sip" + s.id);
            m.put("rating", String.valueOf(rating(s.id)));
            m.put("businessName", s.businessName);
            m.put("webSite", s.website);
            m.put("description", s.description);
            rows.add(m);
        }
        return json(200, page(rows, r));
    }

    /** UserProfile/Get, GetLeadStatus and GetRequestStatus: the order as seen by one party, about the other. */
    private Res orderStatus(Req r) {
        Store.Order o = db.orders.get(r.qi("pOrderId"));
        int supplierId = r.qi("pSupplierId");
        if (o == null) return json(400, status("Invalid Order"));
        Store.Lead l = o.leads.get(supplierId);
        boolean request = r.path.endsWith("getrequeststatus");
        Store.User other = db.users.get(request ? supplierId : o.consumerId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sipUserName", "sip" + (other == null ? 0 : other.id));
        m.put("customerId", String.valueOf(other == null ? 0 : other.id));
        m.put("categoryName", categoryName(categoryOf(o.serviceId)));
        m.put("customerName", other == null ? "" : other.firstName);
        m.put("orderStatus", orderStatusText(o, l));
        m.put("serviceName", serviceName(o.serviceId));
        m.put("serviceId", String.valueOf(o.serviceId));
        m.put("archivedBySupplier", String.valueOf(l != null && l.archivedBySupplier));
        m.put("isExpired", String.valueOf(o.expired()));
        m.put("isArchived", String.valueOf(o.archivedByConsumer));
        if (l != null && !request) l.read = true;
        return json(200, m);
    }

    // ------------------------------------------------------------------ conversation

    private Res conversation(Req r) {
        Store.Order o = db.orders.get(r.qi("pOrderId"));
        int uid = r.qi("pUserId"), other = r.qi("pCalleeId");
        List<Map<String, Object>> rows = new ArrayList<>();
        if (o != null && (uid == o.consumerId || o.leads.containsKey(uid))) {
            Map<String, Object> first = new LinkedHashMap<>();
            first.put("transactionTime", date(o.date));
            first.put("voiceId", "0");
            first.put("callerId", String.valueOf(o.consumerId));
            first.put("fileName", "order_" + o.id + ".aac");
            first.put("orderId", String.valueOf(o.id));
            first.put("voiceDuration", o.voiceDuration);
            first.put("callStatusId", "1");
            rows.add(first);
            for (Store.Voice v : db.voices.values()) {
                if (v.orderId != o.id) continue;
                if (!((v.callerId == uid && v.calleeId == other) || (v.callerId == other && v.calleeId == uid))) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("transactionTime", date(v.time));
                m.put("voiceId", String.valueOf(v.id));
                m.put("callerId", String.valueOf(v.callerId));
                m.put("fileName", "voice_" + v.id + ".aac");
                m.put("orderId", String.valueOf(v.orderId));
                m.put("voiceDuration", v.duration);
                m.put("callStatusId", "1");
                rows.add(m);
            }
        }
        return json(200, page(rows, r));
    }

    private Res postVoice(Req r) {
        Multipart m = Multipart.parse(r.contentType, r.body);
        Store.Order o = db.orders.get(toInt(m.field("pOrderId")));
        int caller = toInt(m.field("pCallerId")), callee = toInt(m.field("pCalleeId"));
        byte[] audio = m.file("pFile", "File");
        if (o == null || audio == null || audio.length == 0) return json(400, status("Invalid Input"));
        boolean callerIsConsumer = caller == o.consumerId;
        int supplier = callerIsConsumer ? callee : caller;
        Store.Lead l = o.leads.get(supplier);
        if (l == null || (!callerIsConsumer && callee != o.consumerId) || !l.accepted) return json(400, status("Invalid Conversation"));
        Store.Voice v = new Store.Voice();
        v.id = db.nextVoice++;
        v.orderId = o.id; v.callerId = caller; v.calleeId = callee;
        v.duration = pad(m.field("pVoiceDuration"));
        v.audio = audio;
        db.voices.put(v.id, v);
        Map<String, Object> res = ok("Sent");
        res.put("voiceId", v.id);
        return json(200, res);
    }

    private Res activityLog(Req r) {
        int uid = r.qi("pUserId");
        List<Object[]> events = new ArrayList<>();
        for (Store.Order o : db.orders.values()) {
            if (o.consumerId == uid) events.add(new Object[]{o.date, "New request", o, uid, 0});
            Store.Lead l = o.leads.get(uid);
            if (l != null) events.add(new Object[]{o.date, "New Lead", o, o.consumerId, uid});
        }
        for (Store.Voice v : db.voices.values()) {
            if (v.callerId == uid) events.add(new Object[]{v.time, "Voice Message", db.orders.get(v.orderId), v.calleeId, uid});
            else if (v.calleeId == uid) events.add(new Object[]{v.time, "Voice Message Received", db.orders.get(v.orderId), v.callerId, uid});
        }
        events.sort((a, b) -> Long.compare((Long) b[0], (Long) a[0]));
        List<Map<String, Object>> rows = new ArrayList<>();
        Store.User me = db.users.get(uid);
        for (Object[] e : events) {
            Store.Order o = (Store.Order) e[2];
            Store.User callee = db.users.get((Integer) e[3]);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("transactionDate", date((Long) e[0]));
            m.put("logActivity", e[1]);
            m.put("serviceName", serviceName(o.serviceId));
            m.put("categoryName", categoryName(categoryOf(o.serviceId)));
            m.put("calleeName", callee == null ? "" : callee.firstName);
            m.put("orderId", String.valueOf(o.id));
            m.put("serviceId", String.valueOf(o.serviceId));
            m.put("userName", me == null ? "" : me.firstName);
            m.put("calleeId", String.valueOf(callee == null ? 0 : callee.id));
            m.put("categoryId", String.valueOf(categoryOf(o.serviceId)));
            m.put("userId", String.valueOf(uid));
            m.put("orderType", o.consumerId == uid ? "1" : "2");
            rows.add(m);
        }
        return json(200, page(rows, r));
    }

    // ------------------------------------------------------------------ reviews

    private Res postReview(Req r) {
        Multipart m = Multipart.parse(r.contentType, r.body);
        Store.User from = db.byToken(r.authToken);
        if (from == null || from.id != toInt(m.field("ReviewFrom"))) return json(401, status("Unauthorized"));
        Store.Order o = db.orders.get(toInt(m.field("OrderId")));
        int to = toInt(m.field("ReviewTo"));
        byte[] audio = m.file("File", "pFile");
        double rating = toDouble(m.field("Rating"));
        if (o == null || audio == null || audio.length == 0 || rating < 0 || rating > 5) return json(400, status("Invalid Input"));
        boolean parties = (o.consumerId == from.id && o.leads.containsKey(to)) || (o.consumerId == to && o.leads.containsKey(from.id));
        if (!parties) return json(400, status("Invalid Order"));
        Store.Review v = null;
        for (Store.Review e : db.reviews.values()) if (e.orderId == o.id && e.from == from.id && e.to == to) v = e;
        if (v == null) {
            v = new Store.Review();
            v.rowId = db.nextReview++;
            db.reviews.put(v.rowId, v);
        }
        v.orderId = o.id; v.from = from.id; v.to = to; v.rating = rating;
        v.serviceId = toInt(m.field("ServiceId")) > 0 ? toInt(m.field("ServiceId")) : o.serviceId;
        v.serviceName = m.field("ServiceName");
        v.remarks = m.field("Remarks");
        v.duration = pad(m.field("ReviewAudioFileDuration"));
        v.audio = audio;
        v.date = System.currentTimeMillis();
        Map<String, Object> res = ok("Review Posted");
        res.put("rowId", v.rowId);
        return json(202, res);
    }

    // ------------------------------------------------------------------ credit

    private Res shareCoin(Req r) {
        Store.User u = db.byToken(r.authToken);
        if (u == null || u.id != toInt(r.j("SenderId"))) return json(401, status("Unauthorized"));
        Store.User to = db.byName(r.j("Receiver_UserName"));
        double coins = toDouble(r.j("Coins"));
        if (to == null) return json(200, status("Receiver not found"));
        if (to == u) return json(200, status("Can not transfer to yourself"));
        if (coins <= 0) return json(400, status("Invalid Input"));
        if (u.balance() + 1e-9 < coins) return json(200, status("Insufficient balance"));
        u.ledger.add(new Store.Entry("Transferred to " + to.userName, 0, coins));
        to.ledger.add(new Store.Entry("Received from " + u.userName, coins, 0));
        return json(202, ok(String.valueOf(u.balance())));
    }

    private Res cardTopUp(Req r) {
        Store.User u = db.byToken(r.authToken);
        if (u == null || u.id != toInt(r.j("UserId"))) return json(401, status("Unauthorized"));
        String card = r.j("ScratchCardNumber").replaceAll("[\\s-]", "");
        double credit = creditOf("scratchCards", "number", card);
        if (credit < 0) return json(400, status("Invalid Card Number"));
        if (!db.usedCards.add(card)) return json(400, status("Card Already Used"));
        u.ledger.add(new Store.Entry("Scratch card top-up", credit, 0));
        return json(202, ok(String.format(Locale.US, "Scratch card accepted: %.2f credits added. Your balance is now %.2f.", credit, u.balance())));
    }

    private Res receipt(Req r) {
        Store.User u = db.byToken(r.authToken);
        if (u == null || u.id != toInt(r.j("userid"))) return json(401, status("Unauthorized"));
        String orderId = r.j("orderId");
        double credit = creditOf("products", "productId", r.j("productId"));
        if (orderId.isEmpty() || r.j("purchasetoken").isEmpty() || r.j("datasignature").isEmpty()) return json(400, status("Invalid Receipt"));
        if (credit < 0) return json(406, status("Unknown Product"));
        if (!r.j("purchaseState").equals("0")) return json(203, status("Purchase Not Completed"));
        if (!db.processedReceipts.add(orderId)) return json(200, status("Already Processed"));
        u.ledger.add(new Store.Entry("In-app purchase " + r.j("productId"), credit, 0));
        return json(202, ok(String.valueOf(u.balance())));
    }

    private Res marketStatus(int industryId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            int cat = e.getAsJsonObject().get("categoryId").getAsInt();
            if (industryId != 0 && industryId != cat) continue;
            int suppliers = 0, total = 0, live = 0;
            for (Store.User s : db.users.values()) for (int id : s.services) if (categoryOf(id) == cat) { suppliers++; break; }
            for (Store.Order o : db.orders.values()) if (categoryOf(o.serviceId) == cat) {
                total++;
                if (!o.expired() && !o.archivedByConsumer) live++;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("rowId", rows.size() + 1);
            m.put("categoryID", cat);
            m.put("categoryName", categoryName(cat));
            m.put("totalRequest", total);
            m.put("totalSupplier", suppliers);
            m.put("liveRequest", live);
            m.put("smb", suppliers);
            m.put("rates", marketRate(cat));
            m.put("indicator", 0.0);
            rows.add(m);
        }
        return json(200, rows);
    }

    private Res marketView() {
        int consumers = 0, businesses = 0, responses = 0;
        double transferred = 0;
        for (Store.User u : db.users.values()) {
            if (u.business) businesses++; else consumers++;
            for (Store.Entry e : u.ledger) if (e.desc.startsWith("Transferred to ")) transferred += e.consumed;
        }
        for (Store.Order o : db.orders.values()) for (Store.Lead l : o.leads.values()) if (l.accepted) responses++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("activeUsers", String.valueOf(db.users.size()));
        m.put("consumers", String.valueOf(consumers));
        m.put("businesses", String.valueOf(businesses));
        m.put("requests", String.valueOf(db.orders.size()));
        m.put("requestResponse", String.valueOf(responses));
        m.put("requestReward", String.valueOf(catalogue.has("signupCredit") ? catalogue.get("signupCredit").getAsDouble() : 0));
        m.put("businessRegistrationReward", String.valueOf(catalogue.has("signupCredit") ? catalogue.get("signupCredit").getAsDouble() : 0));
        m.put("voiceMessages", String.valueOf(db.voices.size()));
        m.put("coinsTransfered", String.valueOf(transferred));
        return json(200, m);
    }
}
