// Test-time stand-in for the SDK's API server: its in-memory data (drivers, merchants, sessions),
// seeded from stubs/server/data.json. ApiServer answers from it; tests read it through ApiServer.store().
package server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** All members are synchronized: the server answers on its own threads while a test reads. */
public final class Store {

    /** A driver account: its sign-in credentials, the user fields the SDK reads, its merchants. */
    public static final class Driver {
        public long id;
        public String name, email, password, phone, verificationCode;
        /** The token and secret pair of the token (QR code) login. */
        public String qrToken, qrSecret;
        public String oidcToken;
        public String status, subStatus, profileImage;
        public boolean admin, beta, debug;
        /** False for an account that may not sign in as a driver (the server answers rc 2). */
        public boolean driver = true;
        /** A locked account (the server answers rc 1). */
        public boolean locked;
        /** The uuids of the merchants the driver works for. */
        public List<String> merchants = new ArrayList<>();

        /** The "user" object of a login reply, as models/User.kt reads it, with the session's token. */
        JsonObject toUserJson(String accessToken) {
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("name", name);
            user.addProperty("phone", phone);
            user.addProperty("email", email);
            user.addProperty("status", status);
            user.addProperty("sub_status", subStatus);
            user.addProperty("profile_image", profileImage);
            user.addProperty("admin", admin);
            user.addProperty("beta", beta);
            user.addProperty("debug", debug);
            user.addProperty("authentication_token", accessToken);
            return user;
        }
    }

    /** A merchant, with the configuration its drivers get at login. */
    public static final class Merchant {
        public long id;
        public String uuid, name, region;
        /** 0 production, 1 test. */
        public int type;
        /** OpenID Connect configs; a merchant that has one signs its drivers in by SSO. */
        public JsonArray oidc;
        public JsonObject configuration = new JsonObject();

        /** An entry of a login reply's "merchants_data", as MerchantsLoginResponse reads it. */
        JsonObject toLoginJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("uuid", uuid);
            json.addProperty("name", name);
            json.addProperty("region", region);
            json.addProperty("type", type);
            if (oidc != null) json.add("oidc", oidc.deepCopy());
            return json;
        }

        /** The login reply's "configuration": the merchant's, with the "merchant" object it names. */
        JsonObject toConfigurationJson() {
            JsonObject json = configuration.deepCopy();
            JsonObject merchant = new JsonObject();
            merchant.addProperty("id", id);
            merchant.addProperty("uuid", uuid);
            merchant.addProperty("name", name);
            json.add("merchant", merchant);
            return json;
        }
    }

    /** A signed-in session: the access token issued at login, for one driver with one merchant. */
    public static final class Session {
        public final String accessToken;
        public final Driver driver;
        public final Merchant merchant;

        Session(String accessToken, Driver driver, Merchant merchant) {
            this.accessToken = accessToken;
            this.driver = driver;
            this.merchant = merchant;
        }
    }

    private static final class Seed {
        String defaultRegion;
        List<String> regions;
        List<Merchant> merchants;
        List<Driver> drivers;
    }

    public final String defaultRegion;
    public final List<String> regions;
    private final Map<String, Merchant> merchants = new LinkedHashMap<>();
    private final Map<Long, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<String> verificationRequests = new ArrayList<>();
    private final List<String> passwordResetRequests = new ArrayList<>();

    private Store(Seed seed) {
        defaultRegion = seed.defaultRegion;
        regions = seed.regions;
        for (Merchant merchant : seed.merchants) merchants.put(merchant.uuid, merchant);
        for (Driver driver : seed.drivers) drivers.put(driver.id, driver);
    }

    /** The seed file, stubs/server/data.json under the project folder (Maven's basedir). */
    public static Path defaultDataFile() {
        return Paths.get(System.getProperty("basedir", "."), "stubs", "server", "data.json");
    }

    public static Store load(Path dataFile) throws IOException {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new Store(gson.fromJson(reader, Seed.class));
        }
    }

    public synchronized List<Driver> drivers() {
        return new ArrayList<>(drivers.values());
    }

    public synchronized Driver driver(long id) {
        return drivers.get(id);
    }

    public synchronized Merchant merchant(String uuid) {
        return merchants.get(uuid);
    }

    /** The driver's merchants, in the order of the data file. */
    public synchronized List<Merchant> merchantsOf(Driver driver) {
        List<Merchant> result = new ArrayList<>();
        for (String uuid : driver.merchants) {
            Merchant merchant = merchants.get(uuid);
            if (merchant != null) result.add(merchant);
        }
        return result;
    }

    public synchronized Driver findByEmail(String email) {
        for (Driver driver : drivers.values()) {
            if (driver.email != null && driver.email.equalsIgnoreCase(email)) return driver;
        }
        return null;
    }

    /**
     * Matches on the digits; the request may give the number without its country prefix, as the
     * country code travels beside it.
     */
    public synchronized Driver findByPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        if (digits.isEmpty()) return null;
        for (Driver driver : drivers.values()) {
            String own = driver.phone == null ? "" : driver.phone.replaceAll("\\D", "");
            if (own.equals(digits) || own.endsWith(digits)) return driver;
        }
        return null;
    }

    public synchronized Driver findByQrToken(String token, String secret) {
        for (Driver driver : drivers.values()) {
            if (driver.qrToken != null && driver.qrToken.equals(token) && driver.qrSecret != null && driver.qrSecret.equals(secret)) {
                return driver;
            }
        }
        return null;
    }

    public synchronized Driver findByOidcToken(String token) {
        for (Driver driver : drivers.values()) {
            if (driver.oidcToken != null && driver.oidcToken.equals(token)) return driver;
        }
        return null;
    }

    /** Issues a new access token for the driver with the merchant. */
    public synchronized Session openSession(Driver driver, Merchant merchant) {
        Session session = new Session(UUID.randomUUID().toString(), driver, merchant);
        sessions.put(session.accessToken, session);
        return session;
    }

    /** The session of an access token, null when it was never issued or was closed. */
    public synchronized Session session(String accessToken) {
        return accessToken == null ? null : sessions.get(accessToken);
    }

    /** The open sessions of a driver, oldest first. */
    public synchronized List<Session> sessionsOf(long driverId) {
        List<Session> result = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.driver.id == driverId) result.add(session);
        }
        return result;
    }

    public synchronized boolean closeSession(String accessToken) {
        return sessions.remove(accessToken) != null;
    }

    /** The phones a verification code was sent to, in order. */
    public synchronized List<String> verificationRequests() {
        return new ArrayList<>(verificationRequests);
    }

    synchronized void addVerificationRequest(String phone) {
        verificationRequests.add(phone);
    }

    /** The emails a password reset link was sent to, in order. */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResetRequests);
    }

    synchronized void addPasswordResetRequest(String email) {
        passwordResetRequests.add(email);
    }
}
