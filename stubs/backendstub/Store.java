// Stand-in for the app's REST backend (part of backendstub.BackendServer): its in-memory records.
package backendstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The records the stand-in keeps while it runs. */
class Store {

    static class User {
        int id;
        String userName = "", email = "", password = "", firstName = "", lastName = "", businessName = "";
        String phone = "", mobile = "", address = "", city = "", state = "", country = "";
        String website = "", description = "", professionalIdentity = "", phoneId = "";
        double latitude, longitude;
        boolean business;
        String token = "";
        String inviteCode = "";
        long registered = System.currentTimeMillis();
        final Set<Integer> services = new LinkedHashSet<>();
        final Set<String> usedPromoCodes = new LinkedHashSet<>();
        /** "serviceId:supplierId" keys this user holds. */
        final Set<String> keys = new LinkedHashSet<>();
        final List<Entry> ledger = new ArrayList<>();

        String name() { return firstName; }

        double balance() {
            double b = 0;
            for (Entry e : ledger) b += e.purchased - e.consumed;
            return Math.round(b * 100) / 100.0;
        }
    }

    static class Entry {
        String desc; double purchased, consumed; long date = System.currentTimeMillis();
        Entry(String desc, double purchased, double consumed) { this.desc = desc; this.purchased = purchased; this.consumed = consumed; }
    }

    static class Lead {
        int supplierId;
        boolean accepted, archivedBySupplier, read;
        long date = System.currentTimeMillis(), acceptedDate;
        Lead(int supplierId) { this.supplierId = supplierId; }
    }

    static class Order {
        int id, consumerId, serviceId, broadcastType = 1;
        double latitude, longitude, radiusKm = 20;
        String country = "", city = "", state = "", address = "", voiceDuration = "00";
        byte[] audio;
        long date = System.currentTimeMillis(), expires = Long.MAX_VALUE;
        boolean archivedByConsumer, finished;
        final Map<Integer, Lead> leads = new LinkedHashMap<>();

        boolean expired() { return System.currentTimeMillis() > expires; }
    }

    static class Voice {
        int id, orderId, callerId, calleeId;
        String duration;
        byte[] audio;
        long time = System.currentTimeMillis();
    }

    static class Review {
        int rowId, orderId, serviceId, from, to;
        double rating;
        String serviceName = "", remarks = "", duration = "00";
        byte[] audio;
        long date = System.currentTimeMillis();
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, Voice> voices = new LinkedHashMap<>();
    final Map<Integer, Review> reviews = new LinkedHashMap<>();
    final List<Map<String, Object>> spamReports = new ArrayList<>();
    final List<Map<String, Object>> finishReports = new ArrayList<>();
    final Set<String> usedCards = new LinkedHashSet<>();
    final Set<String> processedReceipts = new LinkedHashSet<>();
    int nextUser = 1, nextOrder = 1, nextVoice = 1, nextReview = 1, nextService = 1000;

    User byName(String name) {
        if (name == null) return null;
        for (User u : users.values())
            if (u.userName.equalsIgnoreCase(name.trim()) || u.email.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    User byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
