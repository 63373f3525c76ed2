/*
 * Validates, normalizes and stores the database scope of a D1 connection, and classifies
 * endpoints. validate checks the initial id and, when filtering is on, each comma-separated extra
 * id. save writes the trimmed initial id as the database name and stores the deduplicated scope
 * under the databaseIds property, or removes that property when filtering is off. additionalIds
 * turns a stored scope back into the editable extra-id list, and removeDatabaseFromScope drops one
 * id from it. String arguments must be non-null, because isBlank and trim throw on null.
 */
package org.renranex.dbeaver.ext.cloudflare.d1;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.connection.DBPDriverConfigurationType;

public final class CloudflareD1ConnectionSettings {

    public static final String DATABASE_IDS = "databaseIds";
    /**
     * An identifier is one or more letters, digits, underscores or hyphens; matches() requires the
     * whole trimmed string to fit.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z0-9_-]+");

    private CloudflareD1ConnectionSettings() {
    }

    /**
     * Returns the first failing check. Splitting with limit -1 keeps empty pieces, so "a,,b" or a
     * trailing comma as in "a," gives EMPTY_SCOPE_ENTRY. When filtered is false the extra ids are
     * not checked at all.
     */
    public static Validation validate(String initialId, boolean filtered, String additionalIds) {
        if (initialId.isBlank()) {
            return Validation.INITIAL_ID_REQUIRED;
        }
        if (!IDENTIFIER.matcher(initialId.trim()).matches()) {
            return Validation.INVALID_INITIAL_ID;
        }
        if (filtered && !additionalIds.isBlank()) {
            for (String id : additionalIds.split(",", -1)) {
                if (id.isBlank()) {
                    return Validation.EMPTY_SCOPE_ENTRY;
                }
                if (!IDENTIFIER.matcher(id.trim()).matches()) {
                    return Validation.INVALID_SCOPE_ID;
                }
            }
        }
        return Validation.VALID;
    }

    /**
     * The trimmed initial id always comes first, and LinkedHashSet keeps insertion order while
     * dropping repeats. Initial "x" with extras " y , x,y" yields "x,y".
     */
    public static String serializeScope(String initialId, String additionalIds) {
        var ids = new LinkedHashSet<String>();
        ids.add(initialId.trim());
        if (!additionalIds.isBlank()) {
            for (String id : additionalIds.split(",", -1)) {
                ids.add(id.trim());
            }
        }
        return String.join(",", ids);
    }

    /**
     * Does the reverse of serializeScope: it keeps the trimmed entries that differ from the
     * trimmed initial id. Scope "x,y,z" with initial "x" gives "y,z", and a scope of only "x"
     * gives "".
     */
    public static String additionalIds(String initialId, String scope) {
        return Arrays.stream(scope.split(",", -1))
            .map(String::trim)
            .filter(id -> !id.equals(initialId.trim()))
            .collect(Collectors.joining(","));
    }

    /**
     * Normalizes the stored scope through serializeScope with the connection's database name
     * first, then drops exact matches of databaseId. Returns true only when the result differs
     * from the raw stored string, and only then writes it. For example, stored "a,b" with database
     * name "a" and id "b" becomes "a" and returns true. A scope that normalization alone changes,
     * such as one with spaces, is also rewritten.
     */
    public static boolean removeDatabaseFromScope(DBPConnectionConfiguration configuration, String databaseId) {
        String scope = configuration.getProperty(DATABASE_IDS);
        if (scope == null || scope.isBlank()) {
            return false;
        }

        String updated = Arrays.stream(serializeScope(configuration.getDatabaseName(), scope).split(","))
            .filter(id -> !id.equals(databaseId))
            .collect(Collectors.joining(","));
        if (scope.equals(updated)) {
            return false;
        }
        configuration.setProperty(DATABASE_IDS, updated);
        return true;
    }

    public static void save(
        DBPConnectionConfiguration configuration,
        String initialId,
        boolean filtered,
        String additionalIds
    ) {
        // The connection is reduced to the manual configuration type, the trimmed database name
        // and an empty URL.
        configuration.setConfigurationType(DBPDriverConfigurationType.MANUAL);
        configuration.setDatabaseName(initialId.trim());
        configuration.setUrl("");

        // A missing property therefore means no filtering, and removeDatabaseFromScope returns
        // false in that case.
        if (filtered) {
            configuration.setProperty(DATABASE_IDS, serializeScope(initialId, additionalIds));
        } else {
            configuration.getProperties().remove(DATABASE_IDS);
        }

        removeLegacyCredentials(configuration);
    }

    /**
     * Deletes the accountId and apiToken keys from the connection properties; save calls this on
     * every save.
     */
    public static void removeLegacyCredentials(DBPConnectionConfiguration configuration) {
        configuration.getProperties().remove("accountId");
        configuration.getProperties().remove("apiToken");
    }

    public static boolean isInsecureEndpoint(String endpoint) {
        try {
            URI uri = URI.create(endpoint.trim());
            String host = uri.getHost();
            return "http".equalsIgnoreCase(uri.getScheme())
                && host != null
                && !"localhost".equalsIgnoreCase(host)
                && !host.startsWith("127.")
                && !"[::1]".equals(host)
                && !"::1".equals(host);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Result of validate; only VALID means the input passed.
     */
    public enum Validation {
        VALID,
        INITIAL_ID_REQUIRED,
        INVALID_INITIAL_ID,
        EMPTY_SCOPE_ENTRY,
        INVALID_SCOPE_ID
    }
}
