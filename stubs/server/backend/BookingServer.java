/*
 * Stand-in for the app's booking backend and for Google's directions service, neither of which can be had here.
 * It answers the paths that the app calls from state kept in memory (users, carts, bookings). Tests and the start
 * command run it in their own JVM on 127.0.0.1:443 (https only, with the key pair the build makes in target/stub.jks
 * for every host that the app names); stubs/hosts points those hosts here. What the manicurist's side does (accept,
 * reject, finish, report a location) has no path, as the app never calls one: a test sets it on a Booking or a
 * Manicurist, or drops a user from usersById.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One instance answers every path. answer runs under this object's lock, and latestBooking and
 * user are synchronized on the same lock, so users, carts and bookings change one request at a
 * time.
 */
public class BookingServer implements HttpHandler {
    // Constants' statuses and codes
    public static final int PENDING_PAYMENT = 1, PENDING = 2, ASSIGNED = 3, CANCELLED = 4, COMPLETED = 5,
            FEEDBACK_RECEIVED = 6, REJECTED = 7, REJECTED_PAYMENT = 8, PAY_PAYU = 3;
    /**
     * Tax is truncated by integer division, but every catalogue price is a multiple of 5000, so it
     * comes out exact: 50000 gives 9500.
     */
    static final int TAX_PERCENT = 19, SPEED_KMH = 30;

    /** The catalogue: category, then id, name and price in whole pesos of each of its services. */
    static final Object[][] CATALOGUE = {
            {"Manicure", 1, "Classic manicure", 20000, 2, "Gel manicure", 35000},
            {"Pedicure", 3, "Classic pedicure", 25000, 4, "Spa pedicure", 40000},
            {"Nail art", 5, "Nail art design", 15000}};

    /**
     * The position fields are mutable and the instances are static, so a test that moves a
     * manicurist changes what trackManicurist reports for every later request in the JVM.
     */
    public static class Manicurist {
        public final String id, name, number;
        public double latitude, longitude;

        Manicurist(String id, String name, String number, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * The cart maps service id to quantity in insertion order, so viewCart and a booking's service
     * names list services in the order they were first added; updating a quantity keeps its place.
     */
    public static class User {
        public String userId, password, fcmId;
        final Map<String, String> fields = new HashMap<>();
        final Map<Integer, Integer> cart = new LinkedHashMap<>();
    }

    public static class Booking {
        public String bookingNo, userId, serviceName, date, time, expectedTime, feedback = "";
        public int privateRequest, paymentMode, status, total;
        public Manicurist manicurist;

        /**
         * REJECTED counts as in progress, so a rejected booking blocks a new one; only CANCELLED,
         * COMPLETED, FEEDBACK_RECEIVED and REJECTED_PAYMENT let the user book again.
         */
        boolean inProgress() {
            return status == PENDING_PAYMENT || status == PENDING || status == ASSIGNED || status == REJECTED;
        }
    }

    public static final List<Manicurist> MANICURISTS = List.of(
            new Manicurist("M1", "Ana Gomez", "3001234567", 4.6486, -74.0628),
            new Manicurist("M2", "Laura Ruiz", "3109876543", 4.6097, -74.0817));
    /**
     * This is the order in which register, updateUser and putFields walk the profile; mobileNo is
     * also the login key, and updateUser skips it.
     */
    static final String[] USER_FIELDS = {"mobileNo", "name", "email", "dob", "gender", "address1", "country", "state",
            "city"};

    private static BookingServer server;
    /**
     * Both maps hold the same User objects, which register fills together; ids come from
     * usersById's size, so they start at "1".
     */
    public final Map<String, User> usersByMobile = new HashMap<>(), usersById = new HashMap<>();
    /**
     * Kept in creation order across all users, so a user's latest booking is their last entry, and
     * the list's size numbers the next booking.
     */
    private final List<Booking> bookings = new ArrayList<>();
    private final Random random = new Random();

    /** Starts the server once in this JVM and gives it back. */
    public static synchronized BookingServer start() throws Exception {
        if (server == null) {
            BookingServer handler = new BookingServer();
            KeyStore store = KeyStore.getInstance("JKS");
            // The path is resolved against the working directory; the store and its key share the
            // password below.
            try (InputStream in = new FileInputStream("target/stub.jks")) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Only a server key is needed, so null trust managers and a null random source take
            // the platform defaults.
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.start();
            // Stored only once start has succeeded, so a failure to load the key or bind the port
            // throws, and a later call tries again.
            server = handler;
        }
        return server;
    }

    /** The user's latest booking, or null. */
    public synchronized Booking latestBooking(String userId) {
        // Walks backwards so the newest matching booking is found without scanning the rest.
        for (int i = bookings.size() - 1; i >= 0; i--)
            if (bookings.get(i).userId.equals(userId))
                return bookings.get(i);
        return null;
    }

    public synchronized User user(String mobileNo) {
        return usersByMobile.get(mobileNo);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // A POST carries the form in its body; any other method reads the raw, still-encoded
        // query, so both are decoded the same way below.
        String query = "POST".equals(exchange.getRequestMethod())
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty())
            for (String pair : query.split("&")) {
                // Splitting at the first = only keeps the value whole. Decoding turns
                // "password=p%26ss%3D1+%2B%25" into the password "p&ss=1 +%", a bare key gets "",
                // and a repeated key keeps its last value.
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        String body;
        int code = 200;
        try {
            JSONObject answer;
            // Only answer runs under the lock; reading the request and writing the response happen
            // outside it.
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params);
            }
            if (answer == null) {
                code = 404;
                answer = failure("Unknown path");
            }
            body = answer.toString();
        } catch (JSONException | RuntimeException e) {
            // A missing or malformed parameter ends here as a RuntimeException and becomes a 400
            // with the exception text in SvcMsg; for example, a directions call without origin
            // hits a NullPointerException.
            code = 400;
            body = "{\"SvcStatus\":\"Failure\",\"SvcMsg\":" + JSONObject.quote("Bad request: " + e) + "}";
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is counted in UTF-8 bytes, not chars, so text containing "ñ" is not cut
        // short.
        exchange.sendResponseHeaders(code, body.getBytes(StandardCharsets.UTF_8).length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Works in three stages. First come paths that need no account, then paths that need the user
     * named by userId, then paths that also need bookingNo to match that user's latest booking.
     * Null means no stage knew the path.
     */
    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/u/l/register": {
                // A mobile number can register only once for the life of the server.
                if (usersByMobile.containsKey(p.get("mobileNo")))
                    return failure("This mobile number is already registered");
                User user = new User();
                user.userId = String.valueOf(usersById.size() + 1);
                user.password = p.get("password");
                user.fcmId = p.get("fcmId");
                // Fields that are not sent are stored as "", so getUser never returns them as
                // null.
                for (String field : USER_FIELDS)
                    user.fields.put(field, p.getOrDefault(field, ""));
                usersByMobile.put(p.get("mobileNo"), user);
                usersById.put(user.userId, user);
                return success("Welcome, " + p.get("name")).put("userId", user.userId);
            }
            case "/u/l/login": {
                User user = usersByMobile.get(p.get("mobileNo"));
                if (user == null || !user.password.equals(p.get("password")))
                    return failure("Wrong mobile number or password");
                // The push id is replaced on each login, with null when fcmId is not sent.
                user.fcmId = p.get("fcmId");
                return success("Logged in").put("userId", user.userId);
            }
            case "/u/l/forgotPassword": {
                User user = usersByMobile.get(p.get("mobileNo"));
                if (user == null)
                    return failure("No account has this mobile number");
                // A six-digit, zero-padded code, so 42 becomes "000042"; it goes to standard
                // output instead of an SMS.
                user.password = String.format("%06d", random.nextInt(1000000));
                System.out.println("SMS to " + p.get("mobileNo") + ": your new password is " + user.password);
                return success("A new password was sent to your mobile number");
            }
            case "/p/b/listManicurist": {
                JSONArray list = new JSONArray();
                for (Manicurist m : MANICURISTS)
                    list.put(new JSONObject().put("manicuristId", m.id).put("manicuristName", m.name));
                return success("").put("lstManicurist", list);
            }
            case "/maps/api/directions/json":
                // origin and destination are "lat,lng" in degrees; the answer copies the
                // directions service's routes, legs and duration shape.
                return directions(p.get("origin").split(","), p.get("destination").split(","));
        }
        User user = usersById.get(p.get("userId"));
        // An unknown or missing userId fails on account paths but gives a 404 on others, such as
        // /no/such/path.
        if (user == null)
            return path.startsWith("/u/") || path.startsWith("/p/") ? failure("Unknown user") : null;
        // Only the latest booking is reachable; older ones can't be read or changed through any
        // path.
        Booking booking = latestBooking(user.userId);
        switch (path) {
            case "/u/l/changePassword":
                if (!user.password.equals(p.get("oldPwd")))
                    return failure("The old password is wrong");
                user.password = p.get("newPwd");
                return success("Password changed");
            case "/u/l/getUser":
                return putFields(user, success(""));
            case "/u/l/updateUser":
                // Only fields present in the request change; mobileNo can't change, as it keys
                // usersByMobile.
                for (String field : USER_FIELDS)
                    if (!field.equals("mobileNo") && p.containsKey(field))
                        user.fields.put(field, p.get(field));
                return success("Profile saved");
            case "/u/l/update_fcm_id":
                user.fcmId = p.get("fcmId");
                return success("");
            case "/u/b/listServices": {
                JSONArray categories = new JSONArray();
                for (Object[] category : CATALOGUE) {
                    JSONArray services = new JSONArray();
                    // Each row is the category name at index 0 followed by id, name and price
                    // triples, hence the step of 3.
                    for (int i = 1; i < category.length; i += 3)
                        services.put(new JSONObject().put("serviceId", category[i]).put("serviceNm", category[i + 1])
                                .put("price", category[i + 2]).put("alreadyExist", user.cart.containsKey(category[i]))
                                .put("category", category[0]));
                    categories.put(new JSONObject().put("serviceCategory", category[0]).put("lstServices", services));
                }
                return success("").put("lstServices", categories);
            }
            case "/u/b/addToCart":
            case "/u/b/updateCart": {
                // The service arrives as a JSON string such as {"serviceId":2,"qty":3}. Add and
                // update both overwrite the quantity, so adding a service twice does not sum it.
                JSONObject service = new JSONObject(p.get("service"));
                int id = service.getInt("serviceId"), qty = service.getInt("qty");
                if (service(id) == null || qty < 1)
                    return failure("No such service or quantity");
                user.cart.put(id, qty);
                return success(path.endsWith("addToCart") ? "Added to your cart" : "Cart updated");
            }
            case "/u/b/removeFromCart":
                // A missing serviceId throws NumberFormatException and ends as a 400; an id that
                // is not in the cart is ignored.
                user.cart.remove(Integer.parseInt(p.get("serviceId")));
                return success("Removed from your cart");
            case "/u/b/viewCart": {
                JSONArray services = new JSONArray();
                for (Map.Entry<Integer, Integer> item : user.cart.entrySet()) {
                    Object[] service = service(item.getKey());
                    services.put(new JSONObject().put("serviceId", item.getKey()).put("serviceNm", service[1])
                            .put("qty", item.getValue()).put("price", service[2]));
                }
                // For example, two classic manicures and one nail art give 55000, tax 10450 and a
                // total of 65450.
                int subTotal = subTotal(user), tax = subTotal * TAX_PERCENT / 100;
                return success("").put("lstServices", services).put("subTotal", subTotal).put("tax", tax)
                        .put("total", subTotal + tax);
            }
            case "/u/b/checkExistingBooking": {
                if (booking != null && booking.inProgress())
                    return failure("You already have a booking in progress");
                return success("").put("userModel", putFields(user, new JSONObject()));
            }
            case "/u/b/makeBooking":
            case "/p/b/makePrivateBooking":
                // Public and private bookings share one routine; only the /p/ path needs a
                // manicurist.
                return book(user, booking, p, path.startsWith("/p/"));
            case "/u/b/getBooking":
                if (booking == null)
                    return failure("No booking found");
                Manicurist m = booking.manicurist;
                // A booking with no manicurist yet, such as a public one, reports "" for the
                // manicurist's id, name and number.
                return success("").put("booking", new JSONObject().put("privateRequest", booking.privateRequest)
                        .put("bookingNo", booking.bookingNo).put("serviceName", booking.serviceName)
                        .put("bookingDt", booking.date).put("bookingTm", booking.time)
                        .put("expDelTm", booking.expectedTime).put("totalBillValue", booking.total)
                        .put("paymentMode", booking.paymentMode).put("status", booking.status)
                        .put("feedback", booking.feedback).put("manicuristId", m == null ? "" : m.id)
                        .put("manicuristName", m == null ? "" : m.name).put("manicuristNumber", m == null ? "" : m.number));
            case "/u/b/trackManicurist":
                // A location is given only while the booking is ASSIGNED to a manicurist.
                if (booking == null || booking.manicurist == null || booking.status != ASSIGNED)
                    return failure("No manicurist is on the way yet");
                return success(booking.manicurist.name + " is on the way").put("location", new JSONObject()
                        .put("latitude", booking.manicurist.latitude).put("longitude", booking.manicurist.longitude));
        }
        // bookingNo must name the latest booking; an older number fails even if it belongs to this
        // user.
        if (booking == null || !booking.bookingNo.equals(p.get("bookingNo")))
            return failure("No such booking");
        switch (path) {
            case "/u/b/cancelBooking":
                booking.status = CANCELLED;
                return success("Booking " + booking.bookingNo + " cancelled");
            case "/p/b/retry":
                booking.status = PENDING;
                return success("Request sent again to " + booking.manicurist.name);
            case "/p/b/makepublic":
                // Opening the booking drops the chosen manicurist and marks it public and PENDING.
                booking.privateRequest = 0;
                booking.status = PENDING;
                booking.manicurist = null;
                return success("Booking " + booking.bookingNo + " is now open to every manicurist");
            case "/u/b/bookingFeedback":
                // Feedback is taken once: afterwards the status is FEEDBACK_RECEIVED, which this
                // check refuses.
                if (booking.status != ASSIGNED && booking.status != COMPLETED)
                    return failure("Feedback can't be given for this booking");
                booking.status = FEEDBACK_RECEIVED;
                booking.feedback = p.get("feedbackId");
                return success("Thank you for your feedback");
            case "/u/b/failBooking":
                booking.status = REJECTED_PAYMENT;
                return success("The payment was not approved: booking " + booking.bookingNo + " is cancelled");
        }
        return null;
    }

    private JSONObject book(User user, Booking last, Map<String, String> p, boolean isPrivate) throws JSONException {
        // The checks run in this order, so an empty cart is reported before a booking in progress
        // or a missing manicurist.
        if (user.cart.isEmpty())
            return failure("Your cart is empty");
        if (last != null && last.inProgress())
            return failure("You already have a booking in progress");
        Booking booking = new Booking();
        if (isPrivate) {
            // Ids are unique, so at most one manicurist matches; an absent manicuristId matches
            // none.
            for (Manicurist m : MANICURISTS)
                if (m.id.equals(p.get("manicuristId")))
                    booking.manicurist = m;
            if (booking.manicurist == null)
                return failure("Choose a manicurist");
            booking.privateRequest = 1;
        }
        StringBuilder names = new StringBuilder();
        // Names are joined in cart order, giving for example "Gel manicure, Nail art design".
        for (int id : user.cart.keySet())
            names.append(names.length() > 0 ? ", " : "").append(service(id)[1]);
        booking.total = subTotal(user) + subTotal(user) * TAX_PERCENT / 100;
        // Numbered over all users' bookings: the first is B1001, the second B1002.
        booking.bookingNo = "B" + (1000 + bookings.size() + 1);
        booking.userId = user.userId;
        booking.serviceName = names.toString();
        // A missing or non-numeric paymentMode throws and ends as a 400 before the booking is
        // stored.
        booking.paymentMode = Integer.parseInt(p.get("paymentMode"));
        booking.status = booking.paymentMode == PAY_PAYU ? PENDING_PAYMENT : PENDING;
        Date now = new Date();
        // The date and times use the server's default time zone. The expected time is an hour
        // later and wraps at midnight, so 23:30 gives 00:30 with the same date.
        booking.date = new SimpleDateFormat("yyyy-MM-dd").format(now);
        booking.time = new SimpleDateFormat("HH:mm").format(now);
        booking.expectedTime = new SimpleDateFormat("HH:mm").format(new Date(now.getTime() + 3600000));
        bookings.add(booking);
        // The cart is emptied only once the booking is stored, so any failure above leaves it as
        // it was.
        user.cart.clear();
        return success("Booking " + booking.bookingNo + " made").put("bookingNo", booking.bookingNo);
    }

    /** The travel time between two points, from their great-circle distance at a set speed. */
    private static JSONObject directions(String[] from, String[] to) throws JSONException {
        // Haversine on a sphere of radius 6371 km. For example, 4.6486,-74.0628 to 4.6097,-74.0817
        // is about 4.81 km, which at 30 km/h is 9.6 minutes.
        double lat1 = Math.toRadians(Double.parseDouble(from[0])), lat2 = Math.toRadians(Double.parseDouble(to[0]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(to[1]) - Double.parseDouble(from[1]));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 6371 * 2 * Math.asin(Math.sqrt(a));
        // Rounded to whole minutes and never below 1, even for the same point.
        long minutes = Math.max(1, Math.round(km / SPEED_KMH * 60));
        // An hour or more gets an hours part: 75 minutes reads "1 h 15 mins", and 10 reads "10
        // mins".
        String text = (minutes >= 60 ? minutes / 60 + " h " : "") + minutes % 60 + " mins";
        JSONObject duration = new JSONObject().put("text", text).put("value", minutes * 60);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject()
                .put("legs", new JSONArray().put(new JSONObject().put("duration", duration)))));
    }

    /** The cart's price before tax, in whole pesos. */
    private static int subTotal(User user) {
        int subTotal = 0;
        // Cart ids were checked against the catalogue when they were added, so service finds each
        // one here.
        for (Map.Entry<Integer, Integer> item : user.cart.entrySet())
            subTotal += (Integer) service(item.getKey())[2] * item.getValue();
        return subTotal;
    }

    private static JSONObject putFields(User user, JSONObject json) throws JSONException {
        for (String field : USER_FIELDS)
            json.put(field, user.fields.get(field));
        return json;
    }

    /**
     * Returns a new {id, name, price} triple, or null for an id that is not in the catalogue.
     */
    private static Object[] service(int id) {
        for (Object[] category : CATALOGUE)
            for (int i = 1; i < category.length; i += 3)
                if ((Integer) category[i] == id)
                    return new Object[]{id, category[i + 1], category[i + 2]};
        return null;
    }

    /**
     * Every account and booking answer uses this SvcStatus/SvcMsg envelope, with extra keys put on
     * the returned object.
     */
    private static JSONObject success(String msg) throws JSONException {
        return new JSONObject().put("SvcStatus", "Success").put("SvcMsg", msg);
    }

    private static JSONObject failure(String msg) throws JSONException {
        return new JSONObject().put("SvcStatus", "Failure").put("SvcMsg", msg);
    }
}
