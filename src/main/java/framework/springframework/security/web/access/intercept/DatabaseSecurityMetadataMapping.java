/*
 * Source of resource-to-roles pairs, with the roles comma-separated, read once at start-up.
 */
package framework.springframework.security.web.access.intercept;

import java.util.Map;

public interface DatabaseSecurityMetadataMapping {

    public Map<String, String> loadDatabaseSecurityMetadataMapping();

}
