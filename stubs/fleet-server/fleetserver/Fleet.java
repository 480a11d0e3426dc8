// Stands in for the app's fleet server (its REST API, which can't be had here): the work behind each endpoint,
// on state held in memory and loaded fresh from seed.json at each start (accounts with passwords and fleet
// info, languages, translations, teams, templates, signup templates). Answer shapes follow the app's models
// in com.obvalin.model (Gson field names = JSON keys).
package fleetserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * Answers each request by name through call, which is synchronized so handlers run one at a time
 * on the shared JSON in seed, whose accounts array is edited in place. Most handlers first find
 * the caller with account, which matches a form field against fleetInfo.access_token. fleetLogin
 * and a password change in editProfile put a new 32-character hex token there, and fleetLogout
 * sets it to null, so earlier tokens stop matching. Failures are thrown as Refusal and turned into
 * a status envelope by FleetServer, while successes are built with ok. Picture URLs are made from
 * baseUrl, which must be set before uploadProfilePic runs. A date with no stored availability is
 * answered as 96 slots with available_status 0.
 */
final class Fleet {
    static final int SUCCESS = 200, AVAIBALITY_STATUS_CHANGED = 201, PARAMETER_MISSING = 100,
            INVALID_ACCESS_TOKEN = 101, BILLING_PLAN_EXPIRED = 402, SHOW_ERROR_MESSAGE = 400,
            ERROR_IN_EXECUTION = 404;
    private static final int SLOTS_PER_DAY = 96;
    private static final Gson GSON = new Gson();

    /** A refusal: answered as the envelope with this status and message. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A file part of a multipart request. */
    static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private final JsonObject seed;
    private final JsonArray accounts;
    private final Path uploads;
    private final SecureRandom random = new SecureRandom();
    private int uploadCount;
    String baseUrl;

    Fleet(JsonObject seed, Path uploads) {
        this.seed = seed;
        this.accounts = seed.getAsJsonArray("accounts");
        this.uploads = uploads;
    }

    /** The seed: the class path resource /seed.json when there, else stubs/fleet-server/seed.json. */
    static JsonObject loadSeed() {
        try (InputStream in = Fleet.class.getResourceAsStream("/seed.json")) {
            byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/fleet-server/seed.json"));
            return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JsonObject envelope(int status, String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        answer.add("data", data == null ? JsonNull.INSTANCE : data);
        return answer;
    }

    private static JsonObject ok(String message, JsonElement data) {
        return envelope(SUCCESS, message, data);
    }

    synchronized JsonObject call(String method, Map<String, String> fields, Map<String, Upload> files) {
        switch (method) {
            case "fleetLogin": return fleetLogin(fields);
            case "fleetAccessTokenLogin": return fleetAccessTokenLogin(fields);
            case "fleetLogout": return fleetLogout(fields);
            case "getTranslations": return getTranslations(fields);
            case "fleetForgotPassword": return fleetForgotPassword(fields);
            case "editProfile": return editProfile(fields);
            case "submitFleetRight": return submitFleetRight(fields);
            case "getAllLanguages": return ok("Languages", wrap("languages", seed.get("languages")));
            case "uploadProfilePic": return uploadProfilePic(fields, files);
            case "viewSignupFleet": return viewSignupFleet(fields);
            case "saveSignupFleet": return saveSignupFleet(fields);
            case "getTeamTagsOnSignup":
                account(fields, "access_token");
                return ok("Teams", wrap("teams", seed.get("teams")));
            case "getWeekAvailability": return getWeekAvailability(fields);
            case "updateDayAvailability": return updateDayAvailability(fields);
            case "createTask": return createTask(fields);
            case "getTemplates": return getTemplates(fields);
            case "fleetSignup": return fleetSignup(fields);
            default: throw new Refusal(ERROR_IN_EXECUTION, "Unknown request: /" + method);
        }
    }

    // ---- sign-in and session ----

    private JsonObject fleetLogin(Map<String, String> fields) {
        String email = require(fields, "email"), password = require(fields, "password");
        JsonObject account = accountByEmail(email);
        if (account == null || !password.equals(text(account, "password"))) {
            throw new Refusal(SHOW_ERROR_MESSAGE, "Incorrect email or password");
        }
        checkPlan(account);
        fleet(account).addProperty("access_token", newToken());
        return loginData(account);
    }

    private JsonObject fleetAccessTokenLogin(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        checkPlan(account);
        return loginData(account);
    }

    private JsonObject fleetLogout(Map<String, String> fields) {
        fleet(account(fields, "access_token")).add("access_token", JsonNull.INSTANCE);
        return ok("Logged out", null);
    }

    private JsonObject fleetForgotPassword(Map<String, String> fields) {
        String email = require(fields, "email");
        if (accountByEmail(email) == null) throw new Refusal(SHOW_ERROR_MESSAGE, "No account with this email");
        return ok("A reset link has been sent to " + email, null);
    }

    private JsonObject fleetSignup(Map<String, String> fields) {
        String name = require(fields, "name"), email = require(fields, "email");
        String phone = require(fields, "phone"), password = require(fields, "password");
        if (accountByEmail(email) != null) throw new Refusal(SHOW_ERROR_MESSAGE, "This email is already registered");
        JsonObject account = seed.getAsJsonObject("new_account").deepCopy();
        int fleetId = 0;
        for (JsonElement other : accounts) fleetId = Math.max(fleetId, Integer.parseInt(text(fleet(other.getAsJsonObject()), "fleet_id")));
        account.addProperty("password", password);
        JsonObject fleet = fleet(account);
        fleet.addProperty("fleet_id", String.valueOf(fleetId + 1));
        fleet.addProperty("name", name);
        fleet.addProperty("email", email);
        fleet.addProperty("phone", phone);
        accounts.add(account);
        return ok("Account created. You can now sign in.", null);
    }

    private JsonObject loginData(JsonObject account) {
        JsonArray fleetInfo = new JsonArray();
        fleetInfo.add(fleet(account).deepCopy());
        return ok("Logged in", wrap("fleetInfo", fleetInfo));
    }

    /** The billing check: a fleet whose subscription plan ended before today may not sign in. */
    private static void checkPlan(JsonObject account) {
        JsonElement plan = fleet(account).get("subscriptionPlan");
        if (plan == null || !plan.isJsonObject()) return;
        String endDate = text(plan.getAsJsonObject(), "endDate");
        if (endDate != null && LocalDate.parse(endDate.substring(0, 10)).isBefore(LocalDate.now())) {
            throw new Refusal(BILLING_PLAN_EXPIRED, "Your plan expired on " + endDate.substring(0, 10) + ". Contact your admin.");
        }
    }

    // ---- profile, vehicle, picture, rights, verification ----

    private JsonObject editProfile(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        JsonObject fleet = fleet(account);
        String team = fields.get("team");
        if (team != null && !team.isEmpty() && !seed.getAsJsonArray("teams").contains(new JsonPrimitive(team))) {
            throw new Refusal(SHOW_ERROR_MESSAGE, "Unknown team: " + team);
        }
        if (fields.containsKey("new_password")) {
            if (!require(fields, "old_password").equals(text(account, "password"))) {
                throw new Refusal(SHOW_ERROR_MESSAGE, "Old password is incorrect");
            }
            account.addProperty("password", require(fields, "new_password"));
            fleet.addProperty("access_token", newToken());
        }
        copy(fields, "username", fleet, "name");
        copy(fields, "phone", fleet, "phone");
        copy(fields, "team", fleet, "selectedTeam");
        for (String key : new String[] {"transport_type", "transport_desc", "license", "color"}) copy(fields, key, fleet, key);
        return ok("Profile updated", wrap("accessToken", fleet.get("access_token")));
    }

    private JsonObject uploadProfilePic(Map<String, String> fields, Map<String, Upload> files) {
        JsonObject fleet = fleet(account(fields, "access_token"));
        Upload upload = files.get("fleet_image");
        if (upload == null || upload.bytes.length == 0) throw new Refusal(PARAMETER_MISSING, "fleet_image is missing");
        String name = text(fleet, "fleet_id") + "-" + (++uploadCount) + "-"
                + Paths.get(upload.filename).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            Files.write(uploads.resolve(name), upload.bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = baseUrl + "uploads/" + name;
        fleet.addProperty("fleet_image", url);
        fleet.addProperty("is_face_profile_image", 1);
        return ok("Profile picture updated", wrap("fleetImage", new JsonPrimitive(url)));
    }

    /** The stored upload of that name, or null. */
    synchronized Path upload(String name) {
        Path file = uploads.resolve(name).normalize();
        return file.getParent().equals(uploads) && Files.isRegularFile(file) ? file : null;
    }

    synchronized void deleteUploads() {
        File[] files = uploads.toFile().listFiles();
        for (File file : files == null ? new File[0] : files) file.delete();
        uploads.toFile().delete();
    }

    private JsonObject submitFleetRight(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        String comments = require(fields, "comments"), rightType = require(fields, "right_type");
        for (JsonElement right : fleet(account).getAsJsonArray("fleetRights")) {
            if (text(right.getAsJsonObject(), "right_type").equals(rightType)) {
                JsonObject request = right.getAsJsonObject().deepCopy();
                request.addProperty("comments", comments);
                list(account, "rights_requests").add(request);
                return ok("Your request \"" + text(request, "label") + "\" has been submitted", null);
            }
        }
        throw new Refusal(SHOW_ERROR_MESSAGE, "Unknown right: " + rightType);
    }

    private JsonObject viewSignupFleet(Map<String, String> fields) {
        JsonObject account = account(fields, "fleet_access_token");
        JsonObject template = account.getAsJsonObject("signup_template").deepCopy();
        template.add("isTeamEnabled", fleet(account).get("isTeamEnabled"));
        return ok("Signup details", template);
    }

    private JsonObject saveSignupFleet(Map<String, String> fields) {
        JsonObject template = account(fields, "fleet_access_token").getAsJsonObject("signup_template");
        JsonArray given = parseArray(fields, "signup_template_items");
        if (!template.get("isEditable").getAsBoolean()) throw new Refusal(SHOW_ERROR_MESSAGE, "These details can't be changed");
        for (JsonElement item : template.getAsJsonArray("signup_template_items")) {
            for (JsonElement change : given) {
                if (text(item.getAsJsonObject(), "label").equals(text(change.getAsJsonObject(), "label"))) {
                    item.getAsJsonObject().add("value", change.getAsJsonObject().get("value"));
                }
            }
        }
        return ok("Details saved", null);
    }

    // ---- languages ----

    private JsonObject getTranslations(Map<String, String> fields) {
        String lang = require(fields, "lang");
        JsonElement strings = seed.getAsJsonObject("translations").get(lang);
        if (strings == null) throw new Refusal(SHOW_ERROR_MESSAGE, "No translations for language " + lang);
        return ok("Translations", wrap("strings", strings));
    }

    // ---- schedule ----

    private JsonObject getWeekAvailability(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        LocalDate start = date(require(fields, "local_date_time"));
        if (account.get("schedule_view").getAsInt() != 1) {
            return envelope(AVAIBALITY_STATUS_CHANGED, "Your availability settings have changed", null);
        }
        JsonArray days = new JsonArray();
        for (int i = 0; i < fleet(account).get("availability_days_limit").getAsInt(); i++) {
            days.add(day(account, start.plusDays(i), 0));
        }
        JsonObject data = wrap("days", days);
        data.add("edit_status", account.get("schedule_edit"));
        return ok("Availability", data);
    }

    private JsonObject updateDayAvailability(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        LocalDate date = date(require(fields, "date_time"));
        String blocked = require(fields, "is_day_blocked");
        JsonArray slots = parseArray(fields, "slots");
        if (slots.size() != SLOTS_PER_DAY) throw new Refusal(PARAMETER_MISSING, "slots must hold " + SLOTS_PER_DAY + " slots");
        if (account.get("schedule_edit").getAsInt() != 1 || account.get("schedule_view").getAsInt() != 1) {
            return envelope(AVAIBALITY_STATUS_CHANGED, "Your availability settings have changed", day(account, date, 1));
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("is_day_blocked", "1".equals(blocked) ? 1 : 0);
        stored.add("slots", slots);
        if (!account.has("availability")) account.add("availability", new JsonObject());
        account.getAsJsonObject("availability").add(date.toString(), stored);
        return ok("Availability saved", day(account, date, 0));
    }

    /** A Day as the app reads it: the stored one for that date, else 96 unavailable slots. */
    private static JsonObject day(JsonObject account, LocalDate date, int statusChanged) {
        JsonObject availability = account.getAsJsonObject("availability");
        JsonObject stored = availability == null ? null : availability.getAsJsonObject(date.toString());
        JsonObject day = new JsonObject();
        day.addProperty("date_time", date + " 00:00:00");
        day.addProperty("is_day_blocked", stored == null ? 0 : stored.get("is_day_blocked").getAsInt());
        day.addProperty("available_status_changed", statusChanged);
        day.add("is_view", account.get("schedule_view"));
        day.add("is_edit", account.get("schedule_edit"));
        JsonArray slots = stored == null ? new JsonArray() : stored.getAsJsonArray("slots").deepCopy();
        for (int k = 0; stored == null && k < SLOTS_PER_DAY; k++) slots.add(wrap("available_status", new JsonPrimitive(0)));
        day.add("slots", slots);
        return day;
    }

    private static LocalDate date(String dateTime) {
        try {
            return LocalDate.parse(dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime);
        } catch (DateTimeParseException e) {
            throw new Refusal(SHOW_ERROR_MESSAGE, "Not a date: " + dateTime);
        }
    }

    // ---- tasks and templates ----

    private JsonObject createTask(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        String layoutType = require(fields, "layout_type");
        int created = 0;
        for (String kind : new String[] {"pickups", "deliveries", "appointments"}) {
            if (!fields.containsKey(kind)) continue;
            for (JsonElement item : parseArray(fields, kind)) {
                JsonObject task = item.getAsJsonObject().deepCopy();
                task.addProperty("kind", kind);
                task.addProperty("layout_type", layoutType);
                task.addProperty("auto_assign", fields.getOrDefault("auto_assign", "0"));
                list(account, "tasks").add(task);
                created++;
            }
        }
        if (created == 0) throw new Refusal(PARAMETER_MISSING, "pickups, deliveries or appointments are missing");
        return ok(created + (created == 1 ? " task created" : " tasks created"), null);
    }

    private JsonObject getTemplates(Map<String, String> fields) {
        JsonObject account = account(fields, "access_token");
        JsonElement templates = account.getAsJsonObject("templates").get(require(fields, "layout_type"));
        return ok("Templates", templates == null ? new JsonArray() : templates.deepCopy());
    }

    // ---- helpers ----

    /** The account whose session token is in that field; a missing or unknown token is refused. */
    private JsonObject account(Map<String, String> fields, String tokenField) {
        String token = fields.get(tokenField);
        for (JsonElement account : accounts) {
            if (token != null && !token.isEmpty() && token.equals(text(fleet(account.getAsJsonObject()), "access_token"))) {
                return account.getAsJsonObject();
            }
        }
        throw new Refusal(INVALID_ACCESS_TOKEN, "Your session has expired. Please sign in again.");
    }

    private JsonObject accountByEmail(String email) {
        for (JsonElement account : accounts) {
            if (email.equalsIgnoreCase(text(fleet(account.getAsJsonObject()), "email"))) return account.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject fleet(JsonObject account) {
        return account.getAsJsonObject("fleetInfo");
    }

    private static String require(Map<String, String> fields, String key) {
        String value = fields.get(key);
        if (value == null || value.isEmpty()) throw new Refusal(PARAMETER_MISSING, key + " is missing");
        return value;
    }

    private static JsonArray parseArray(Map<String, String> fields, String key) {
        try {
            return GSON.fromJson(require(fields, key), JsonArray.class);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            throw new Refusal(SHOW_ERROR_MESSAGE, key + " is not a JSON array");
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void copy(Map<String, String> fields, String key, JsonObject target, String targetKey) {
        if (fields.containsKey(key)) target.addProperty(targetKey, fields.get(key));
    }

    private static JsonArray list(JsonObject account, String key) {
        if (!account.has(key)) account.add(key, new JsonArray());
        return account.getAsJsonArray(key);
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }
}
