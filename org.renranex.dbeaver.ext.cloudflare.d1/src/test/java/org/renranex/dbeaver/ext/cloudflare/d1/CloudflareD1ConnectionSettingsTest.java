/*
 * Checks the static helpers of CloudflareD1ConnectionSettings on plain strings and a bare
 * configuration. validate checks the initial id and, only when filtering is on, each
 * comma-separated scope entry; save writes the trimmed initial id as the database name, stores a
 * normalised scope and drops the accountId and apiToken properties; removeDatabaseFromScope
 * reports whether the stored scope changed; isInsecureEndpoint flags plain HTTP only to non-local
 * hosts.
 */
package org.renranex.dbeaver.ext.cloudflare.d1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.renranex.dbeaver.ext.cloudflare.d1.CloudflareD1ConnectionSettings.Validation;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;

class CloudflareD1ConnectionSettingsTest {

    @Test
    void validatesSavesAndEditsTheScope() {
        // Ids are trimmed and may hold hyphens and underscores; scope entries are trimmed after
        // splitting on commas.
        assertEquals(Validation.VALID, CloudflareD1ConnectionSettings.validate(" a-1 ", true, "b_2, c"));
        assertEquals(Validation.INITIAL_ID_REQUIRED, CloudflareD1ConnectionSettings.validate(" ", true, "b"));
        assertEquals(Validation.INVALID_INITIAL_ID, CloudflareD1ConnectionSettings.validate("a/b", true, "b"));
        // A trailing comma leaves an empty entry, which is reported apart from a malformed one.
        assertEquals(Validation.EMPTY_SCOPE_ENTRY, CloudflareD1ConnectionSettings.validate("a", true, "b,"));
        // A space inside an id makes it invalid, even though surrounding spaces are trimmed.
        assertEquals(Validation.INVALID_SCOPE_ID, CloudflareD1ConnectionSettings.validate("a", true, "b,c d"));
        // Additional IDs count only when filtering is on.
        assertEquals(Validation.VALID, CloudflareD1ConnectionSettings.validate("a", false, "c d"));

        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setProperty("accountId", "legacy");
        configuration.setProperty("apiToken", "legacy");
        CloudflareD1ConnectionSettings.save(configuration, " a ", true, "b, a ,c");
        assertEquals("a", configuration.getDatabaseName());
        // " a " is trimmed and placed first, the duplicate "a" in the scope is dropped and b and c
        // keep their order, giving "a,b,c".
        assertEquals("a,b,c", configuration.getProperty(CloudflareD1ConnectionSettings.DATABASE_IDS));
        // additionalIds takes the initial id out of the stored scope, turning "a,b,c" into "b,c".
        assertEquals("b,c", CloudflareD1ConnectionSettings.additionalIds("a", "a,b,c"));
        assertFalse(configuration.getProperties().containsKey("accountId"));
        assertFalse(configuration.getProperties().containsKey("apiToken"));

        assertTrue(CloudflareD1ConnectionSettings.removeDatabaseFromScope(configuration, "b"));
        assertEquals("a,c", configuration.getProperty(CloudflareD1ConnectionSettings.DATABASE_IDS));
        // Removing an id that is not in the scope changes nothing and returns false.
        assertFalse(CloudflareD1ConnectionSettings.removeDatabaseFromScope(configuration, "x"));

        CloudflareD1ConnectionSettings.save(configuration, "a", false, "b");
        // Saving with filtering off removes the scope property, after which no removal counts as a
        // change.
        assertNull(configuration.getProperty(CloudflareD1ConnectionSettings.DATABASE_IDS));
        assertFalse(CloudflareD1ConnectionSettings.removeDatabaseFromScope(configuration, "a"));
    }

    @Test
    void removingFromAScopeThatOnlyNeedsNormalisingCountsAsAChange() {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setDatabaseName("a");
        configuration.setProperty(CloudflareD1ConnectionSettings.DATABASE_IDS, "b, a");
        // "x" is not in the scope, yet the call returns true because the stored "b, a" is
        // rewritten as "a,b" with the initial id first.
        assertTrue(CloudflareD1ConnectionSettings.removeDatabaseFromScope(configuration, "x"));
        assertEquals("a,b", configuration.getProperty(CloudflareD1ConnectionSettings.DATABASE_IDS));
    }

    @Test
    void flagsOnlyPlainHttpToAnotherHost() {
        // Surrounding spaces are trimmed before the URL is checked.
        assertTrue(CloudflareD1ConnectionSettings.isInsecureEndpoint(" http://d1.example.com/client/v4 "));
        assertFalse(CloudflareD1ConnectionSettings.isInsecureEndpoint("https://d1.example.com"));
        assertFalse(CloudflareD1ConnectionSettings.isInsecureEndpoint("http://localhost:8080"));
        // Any 127.x address counts as local, and so do localhost and the IPv6 loopback below.
        assertFalse(CloudflareD1ConnectionSettings.isInsecureEndpoint("http://127.0.0.2"));
        assertFalse(CloudflareD1ConnectionSettings.isInsecureEndpoint("http://[::1]:8080"));
        // A URL that cannot be parsed is not flagged.
        assertFalse(CloudflareD1ConnectionSettings.isInsecureEndpoint("http://bad host"));
    }
}
