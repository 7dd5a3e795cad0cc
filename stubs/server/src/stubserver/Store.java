/*
 * Part of the stand-in for the app's REST backend (see StubServer): the in-memory data store,
 * its seeding from a plain JSON file, the change log, and the JSON shapes the app's models read.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Everything the server keeps. Callers synchronize on the instance; every mutation that the app can
 * see goes through {@link #log} so that the change log (rest/sync and the type listings) stays complete.
 */
final class Store {

    // Object-class strings, exactly as the app's SyncLogObjectType spells them.
    static final String CLASS_ACCOUNT = "Fohlder\\Bundle\\AccountBundle\\Entity\\Account";
    static final String CLASS_ACCOUNT_TYPE = "Fohlder\\Bundle\\AccountBundle\\Entity\\AccountType";
    static final String CLASS_LANGUAGE = "Fohlder\\Bundle\\LanguageBundle\\Entity\\Language";
    static final String CLASS_RESOURCE = "Fohlder\\Bundle\\ResourceBundle\\Entity\\Resource";
    static final String CLASS_USER = "Fohlder\\Bundle\\UserBundle\\Entity\\User";
    static final String CLASS_WORKORDER = "Fohlder\\Bundle\\WorkOrderBundle\\Entity\\WorkOrder";
    static final String CLASS_CATEGORY = "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoCategory";
    static final String CLASS_TAG = "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoTag";
    static final String CLASS_PHOTO = "Fohlder\\Bundle\\PhotoBundle\\Entity\\Photo";
    static final String CLASS_BATCH = "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoBatch";
    static final String CLASS_COMMENT = "Fohlder\\Bundle\\PhotoBundle\\Entity\\PhotoComment";
    // The app has no class for push devices; same namespace, named after the request body's key.
    static final String CLASS_PUSH_DEVICE = "Fohlder\\Bundle\\NotificationBundle\\Entity\\PushNotificationDevice";

    /** Ids for object_class.id, in a fixed order. */
    private static final List<String> CLASS_IDS = List.of(CLASS_ACCOUNT, CLASS_ACCOUNT_TYPE, CLASS_LANGUAGE,
            CLASS_RESOURCE, CLASS_USER, CLASS_WORKORDER, CLASS_CATEGORY, CLASS_TAG, CLASS_PHOTO, CLASS_BATCH,
            CLASS_COMMENT, CLASS_PUSH_DEVICE);

    static final class AccountType { int id; String name; }
    static final class Language { int id; String locale; String name; boolean isDefault; }
    static final class Account { int id; int accountTypeId; String name; int languageId; int miscPhotosetId; }
    static final class Role { int id; String name; String description; }
    static final class Group { int id; String name; List<Role> roles = new ArrayList<>(); }
    static final class User {
        int id; String username; String password; String email; String firstname; String lastname;
        boolean enabled = true; boolean locked; boolean credentialsExpired; boolean accountExpired;
        int createdAt; int accountId; List<Group> groups = new ArrayList<>(); byte[] profilePicture;
    }
    static final class Resource { int id; String key; String value; int languageId; int accountTypeId; int dateUpdated; }
    static final class WorkOrder { int id; String number; int accountId; int createdByUserId; int dateCreated; int dateDeleted; }
    static final class Category { int id; int accountId; int parentId; String name; int dateCreated; int dateUpdated; }
    static final class Tag { int id; int accountId; String name; int dateCreated; int dateUpdated; }
    static final class Photo {
        int id; int accountId; int workorderId; int categoryId; int subcategoryId; int photobatchId;
        String comments; String filename; String filetype;
        int dateCreated; int dateUpdated; int dateShared; int dateDeleted; int createdByUserId;
        List<Integer> tagIds = new ArrayList<>(); List<Integer> contactIds = new ArrayList<>();
        List<Integer> relationshipIds = new ArrayList<>();
        byte[] original; byte[] annotated;
    }
    static final class Comment { int id; int photoId; int userId; String text; int dateCreated; }
    static final class Batch { int id; int userId; int created; int closed; List<Integer> photoIds = new ArrayList<>(); }
    static final class PushDevice { int id; int userId; String type; String identifier; boolean active; }
    static final class ResetRequest { int id; int userId; String email; int at; }
    static final class LogRow { int id; String objectClass; int objectId; int accountId; int userId; String action; int loggedAt; int version; }

    final TreeMap<Integer, AccountType> accountTypes = new TreeMap<>();
    final TreeMap<Integer, Language> languages = new TreeMap<>();
    final TreeMap<Integer, Account> accounts = new TreeMap<>();
    final TreeMap<Integer, Group> groups = new TreeMap<>();
    final TreeMap<Integer, User> users = new TreeMap<>();
    final TreeMap<Integer, Resource> resources = new TreeMap<>();
    final TreeMap<Integer, WorkOrder> workorders = new TreeMap<>();
    final TreeMap<Integer, Category> categories = new TreeMap<>();
    final TreeMap<Integer, Tag> tags = new TreeMap<>();
    final TreeMap<Integer, Photo> photos = new TreeMap<>();
    final TreeMap<Integer, Comment> comments = new TreeMap<>();
    final TreeMap<Integer, Batch> batches = new TreeMap<>();
    final TreeMap<Integer, PushDevice> pushDevices = new TreeMap<>();
    final TreeMap<Integer, ResetRequest> resetRequests = new TreeMap<>();
    final TreeMap<Integer, LogRow> log = new TreeMap<>();
    /** auth_token → user id; every login adds a token, earlier ones stay valid. */
    final Map<String, Integer> tokens = new TreeMap<>();
    /** object class + id → last version logged. */
    private final Map<String, Integer> versions = new TreeMap<>();

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** The next free id of a table: one past the highest id, so ids are never reused. */
    static int nextId(TreeMap<Integer, ?> table) {
        return table.isEmpty() ? 1 : table.lastKey() + 1;
    }

    /** Appends one change-log row; the version counts the rows of that object. */
    LogRow log(String objectClass, int objectId, int accountId, int userId, String action) {
        LogRow row = new LogRow();
        row.id = nextId(log);
        row.objectClass = objectClass;
        row.objectId = objectId;
        row.accountId = accountId;
        row.userId = userId;
        row.action = action;
        row.loggedAt = now();
        row.version = versions.merge(objectClass + "#" + objectId, 1, Integer::sum);
        log.put(row.id, row);
        return row;
    }

    // ------------------------------------------------------------------------------------------
    // Seeding

    /** Loads the seed file; each seeded object gets a "create" row in the change log. */
    void seed(File seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        int t = now();

        for (JsonElement e : array(seed, "account_types")) {
            JsonObject o = e.getAsJsonObject();
            AccountType type = new AccountType();
            type.id = integer(o, "id");
            type.name = string(o, "account_type");
            accountTypes.put(type.id, type);
            log(CLASS_ACCOUNT_TYPE, type.id, 0, 0, "create");
        }
        for (JsonElement e : array(seed, "languages")) {
            JsonObject o = e.getAsJsonObject();
            Language language = new Language();
            language.id = integer(o, "id");
            language.locale = string(o, "locale");
            language.name = string(o, "language_name");
            language.isDefault = o.has("default") && o.get("default").getAsBoolean();
            languages.put(language.id, language);
            log(CLASS_LANGUAGE, language.id, 0, 0, "create");
        }
        for (JsonElement e : array(seed, "accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account account = new Account();
            account.id = integer(o, "id");
            account.accountTypeId = integer(o, "account_type_id");
            account.name = string(o, "account_name");
            account.languageId = integer(o, "language_id");
            accounts.put(account.id, account);
            log(CLASS_ACCOUNT, account.id, account.id, 0, "create");

            // Every account has its "misc" album; its id is the account's misc_photoset_id.
            WorkOrder misc = addWorkOrder(account.id, o.has("misc_album") ? string(o, "misc_album") : "Miscellaneous", 0, t);
            account.miscPhotosetId = misc.id;
        }
        for (JsonElement e : array(seed, "groups")) {
            JsonObject o = e.getAsJsonObject();
            Group group = new Group();
            group.id = integer(o, "id");
            group.name = string(o, "name");
            for (JsonElement r : array(o, "group_roles")) {
                JsonObject ro = r.getAsJsonObject();
                Role role = new Role();
                role.id = integer(ro, "id");
                role.name = string(ro, "name");
                role.description = string(ro, "description");
                group.roles.add(role);
            }
            groups.put(group.id, group);
        }
        for (JsonElement e : array(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User user = new User();
            user.id = integer(o, "id");
            user.username = string(o, "username");
            user.password = string(o, "password");
            user.email = string(o, "email");
            user.firstname = string(o, "firstname");
            user.lastname = string(o, "lastname");
            user.accountId = integer(o, "account_id");
            user.enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
            user.locked = o.has("locked") && o.get("locked").getAsBoolean();
            user.credentialsExpired = o.has("credentials_expired") && o.get("credentials_expired").getAsBoolean();
            user.accountExpired = o.has("account_expired") && o.get("account_expired").getAsBoolean();
            user.createdAt = t;
            for (JsonElement g : array(o, "groups")) {
                user.groups.add(groups.get(g.getAsInt()));
            }
            if (o.has("profile_picture_file")) {
                user.profilePicture = Files.readAllBytes(new File(seedFile.getAbsoluteFile().getParentFile(),
                        string(o, "profile_picture_file")).toPath());
            }
            users.put(user.id, user);
            log(CLASS_USER, user.id, user.accountId, 0, "create");
        }
        for (JsonElement e : array(seed, "resources")) {
            JsonObject o = e.getAsJsonObject();
            Language language = findLanguage(string(o, "locale"));
            for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("strings").entrySet()) {
                Resource resource = new Resource();
                resource.id = nextId(resources);
                resource.key = s.getKey();
                resource.value = s.getValue().getAsString();
                resource.languageId = language.id;
                resource.accountTypeId = integer(o, "account_type_id");
                resource.dateUpdated = t;
                resources.put(resource.id, resource);
                log(CLASS_RESOURCE, resource.id, 0, 0, "create");
            }
        }
        for (JsonElement e : array(seed, "albums")) {
            JsonObject o = e.getAsJsonObject();
            addWorkOrder(integer(o, "account_id"), string(o, "workorder_number"), integer(o, "created_by"), t);
        }
        for (JsonElement e : array(seed, "categories")) {
            JsonObject o = e.getAsJsonObject();
            Category parent = addCategory(integer(o, "account_id"), 0, string(o, "category_name"), 0);
            for (JsonElement sub : array(o, "subcategories")) {
                addCategory(parent.accountId, parent.id, sub.getAsString(), 0);
            }
        }
        for (JsonElement e : array(seed, "tags")) {
            JsonObject o = e.getAsJsonObject();
            addTag(integer(o, "account_id"), string(o, "tag_name"), 0);
        }
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static int integer(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : 0;
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    // ------------------------------------------------------------------------------------------
    // Creates shared by seeding and the POST handlers (each logs "create")

    WorkOrder addWorkOrder(int accountId, String number, int userId, int dateCreated) {
        WorkOrder workOrder = new WorkOrder();
        workOrder.id = nextId(workorders);
        workOrder.number = number;
        workOrder.accountId = accountId;
        workOrder.createdByUserId = userId;
        workOrder.dateCreated = dateCreated;
        workorders.put(workOrder.id, workOrder);
        log(CLASS_WORKORDER, workOrder.id, accountId, userId, "create");
        return workOrder;
    }

    Category addCategory(int accountId, int parentId, String name, int userId) {
        Category category = new Category();
        category.id = nextId(categories);
        category.accountId = accountId;
        category.parentId = parentId;
        category.name = name;
        category.dateCreated = category.dateUpdated = now();
        categories.put(category.id, category);
        log(CLASS_CATEGORY, category.id, accountId, userId, "create");
        return category;
    }

    Tag addTag(int accountId, String name, int userId) {
        Tag tag = new Tag();
        tag.id = nextId(tags);
        tag.accountId = accountId;
        tag.name = name;
        tag.dateCreated = tag.dateUpdated = now();
        tags.put(tag.id, tag);
        log(CLASS_TAG, tag.id, accountId, userId, "create");
        return tag;
    }

    // ------------------------------------------------------------------------------------------
    // Look-ups

    User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token.trim());
        return id == null ? null : users.get(id);
    }

    User userByName(String username) {
        for (User user : users.values()) {
            if (user.username.equals(username)) return user;
        }
        return null;
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    static boolean hasRole(User user, String roleName) {
        for (Group group : user.groups) {
            for (Role role : group.roles) {
                if (role.name.equalsIgnoreCase(roleName)) return true;
            }
        }
        return false;
    }

    /**
     * The language for a locale tag from the app: exact match ignoring case, else the same primary
     * language ("en-GB" → "en-US"), else the default language.
     */
    Language findLanguage(String locale) {
        String wanted = locale == null ? "" : locale.replace('_', '-');
        for (Language language : languages.values()) {
            if (language.locale.equalsIgnoreCase(wanted)) return language;
        }
        String primary = wanted.split("-")[0];
        for (Language language : languages.values()) {
            if (language.locale.split("-")[0].equalsIgnoreCase(primary)) return language;
        }
        for (Language language : languages.values()) {
            if (language.isDefault) return language;
        }
        return languages.isEmpty() ? null : languages.firstEntry().getValue();
    }

    /** A photo of the account that is not deleted, or null. */
    Photo livePhoto(int id, int accountId) {
        Photo photo = photos.get(id);
        return photo != null && photo.accountId == accountId && photo.dateDeleted == 0 ? photo : null;
    }

    int commentCount(int photoId) {
        int n = 0;
        for (Comment comment : comments.values()) {
            if (comment.photoId == photoId) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------------------------------
    // JSON shapes (webservices/models/*)

    JsonElement accountJson(int accountId) {
        Account account = accounts.get(accountId);
        if (account == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", account.id);
        o.addProperty("account_type_id", account.accountTypeId);
        o.addProperty("account_name", account.name);
        o.addProperty("language_id", account.languageId);
        o.addProperty("misc_photoset_id", account.miscPhotosetId);
        o.add("account_type", accountTypeJson(account.accountTypeId));
        return o;
    }

    JsonElement accountTypeJson(int id) {
        AccountType type = accountTypes.get(id);
        if (type == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", type.id);
        o.addProperty("account_type", type.name);
        return o;
    }

    static JsonArray groupsJson(User user) {
        JsonArray groupsJson = new JsonArray();
        for (Group group : user.groups) {
            JsonObject g = new JsonObject();
            g.addProperty("id", group.id);
            g.addProperty("name", group.name);
            JsonArray roles = new JsonArray();
            for (Role role : group.roles) {
                JsonObject r = new JsonObject();
                r.addProperty("id", role.id);
                r.addProperty("name", role.name);
                r.addProperty("description", role.description);
                roles.add(r);
            }
            g.add("group_roles", roles);
            groupsJson.add(g);
        }
        return groupsJson;
    }

    /** PhotoContactModel: a user as other users see it, never with a token. */
    JsonElement contactJson(int userId) {
        User user = users.get(userId);
        if (user == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("username", user.username);
        o.addProperty("enabled", user.enabled);
        o.addProperty("credentials_expired", user.credentialsExpired);
        o.addProperty("locked", user.locked);
        o.addProperty("created_at", user.createdAt);
        o.addProperty("firstname", user.firstname);
        o.addProperty("lastname", user.lastname);
        o.addProperty("account_id", user.accountId);
        o.add("account", accountJson(user.accountId));
        o.add("groups", groupsJson(user));
        return o;
    }

    /** UserInfo.Result.User: the logged-in user with its token. */
    JsonObject loginUserJson(User user, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("username", user.username);
        o.addProperty("email", user.email);
        o.addProperty("firstname", user.firstname);
        o.addProperty("lastname", user.lastname);
        o.addProperty("auth_token", token);
        o.addProperty("created_at", user.createdAt);
        o.addProperty("enabled", user.enabled);
        o.addProperty("locked", user.locked);
        o.addProperty("credentials_expired", user.credentialsExpired);
        o.addProperty("account_id", user.accountId);
        o.add("account", accountJson(user.accountId));
        o.add("groups", groupsJson(user));
        return o;
    }

    JsonElement workOrderJson(int id) {
        WorkOrder workOrder = workorders.get(id);
        if (workOrder == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", workOrder.id);
        o.addProperty("workorder_number", workOrder.number);
        o.addProperty("account_id", workOrder.accountId);
        o.addProperty("created_by_user_id", workOrder.createdByUserId);
        o.addProperty("date_created", workOrder.dateCreated);
        o.addProperty("date_deleted", workOrder.dateDeleted);
        o.add("created_by", contactJson(workOrder.createdByUserId));
        o.add("account", accountJson(workOrder.accountId));
        return o;
    }

    JsonElement categoryJson(int id) {
        Category category = categories.get(id);
        if (category == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", category.id);
        o.addProperty("account_id", category.accountId);
        o.addProperty("parent_category_id", category.parentId);
        o.addProperty("category_name", category.name);
        o.addProperty("date_created", category.dateCreated);
        o.addProperty("date_updated", category.dateUpdated);
        o.add("account", accountJson(category.accountId));
        return o;
    }

    JsonElement tagJson(int id) {
        Tag tag = tags.get(id);
        if (tag == null) return JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("id", tag.id);
        o.addProperty("tag_name", tag.name);
        o.addProperty("date_created", tag.dateCreated);
        o.addProperty("date_updated", tag.dateUpdated);
        return o;
    }

    private JsonArray userContacts(List<Integer> userIds) {
        JsonArray list = new JsonArray();
        for (int userId : userIds) {
            JsonObject c = new JsonObject();
            c.addProperty("user_id", userId);
            c.add("user", contactJson(userId));
            list.add(c);
        }
        return list;
    }

    /** PhotoModel, with its album, categories, tags and users embedded. */
    JsonObject photoJson(Photo photo) {
        JsonObject o = new JsonObject();
        o.addProperty("id", photo.id);
        o.addProperty("workorder_id", photo.workorderId);
        o.addProperty("category_id", photo.categoryId);
        o.addProperty("subcategory_id", photo.subcategoryId);
        o.addProperty("comments", photo.comments);
        o.addProperty("filename", photo.filename);
        o.addProperty("filetype", photo.filetype);
        o.addProperty("photobatch_id", photo.photobatchId);
        o.addProperty("date_created", photo.dateCreated);
        o.addProperty("date_updated", photo.dateUpdated);
        o.addProperty("date_shared", photo.dateShared);
        o.addProperty("date_deleted", photo.dateDeleted);
        o.addProperty("created_by_user_id", photo.createdByUserId);
        o.addProperty("annotated", photo.annotated != null);
        o.addProperty("num_comments", commentCount(photo.id));
        JsonArray tagList = new JsonArray();
        for (int tagId : photo.tagIds) {
            tagList.add(tagJson(tagId));
        }
        o.add("tags", tagList);
        o.add("created_by", contactJson(photo.createdByUserId));
        o.add("photo_contact", userContacts(photo.contactIds));
        o.add("photo_relationship", userContacts(photo.relationshipIds));
        o.add("workorder", workOrderJson(photo.workorderId));
        o.add("category", categoryJson(photo.categoryId));
        o.add("subcategory", categoryJson(photo.subcategoryId));
        return o;
    }

    JsonObject commentJson(Comment comment) {
        JsonObject o = new JsonObject();
        o.addProperty("id", comment.id);
        o.addProperty("photo_id", comment.photoId);
        o.addProperty("comment", comment.text);
        o.addProperty("created_by_user_id", comment.userId);
        o.addProperty("date_created", comment.dateCreated);
        o.add("created_by", contactJson(comment.userId));
        return o;
    }

    JsonObject resourceJson(Resource resource) {
        JsonObject o = new JsonObject();
        o.addProperty("id", resource.id);
        o.addProperty("resource_key", resource.key);
        o.addProperty("resource_value", resource.value);
        o.addProperty("account_type_id", resource.accountTypeId);
        o.addProperty("language_id", resource.languageId);
        Language language = languages.get(resource.languageId);
        JsonObject l = new JsonObject();
        l.addProperty("id", language.id);
        l.addProperty("locale", language.locale);
        l.addProperty("language_name", language.name);
        o.add("language", l);
        o.add("account_type", accountTypeJson(resource.accountTypeId));
        return o;
    }

    JsonObject pushDeviceJson(PushDevice device) {
        JsonObject o = new JsonObject();
        o.addProperty("id", device.id);
        o.addProperty("device_type", device.type);
        o.addProperty("device_identifier", device.identifier);
        o.addProperty("active", device.active);
        return o;
    }

    /** One Loggable entry; {@code object} is what the listing embeds (rest/sync: just the id). */
    static JsonObject logRowJson(LogRow row, JsonElement object) {
        JsonObject o = new JsonObject();
        o.addProperty("id", row.id);
        JsonObject objectClass = new JsonObject();
        objectClass.addProperty("id", CLASS_IDS.indexOf(row.objectClass) + 1);
        objectClass.addProperty("object_class", row.objectClass);
        o.add("object_class", objectClass);
        o.addProperty("object_id", row.objectId);
        o.add("object", object);
        o.addProperty("account_id", row.accountId);
        o.addProperty("user_id", row.userId);
        o.addProperty("action", row.action);
        o.addProperty("logged_at", row.loggedAt);
        o.addProperty("version", row.version);
        return o;
    }
}
