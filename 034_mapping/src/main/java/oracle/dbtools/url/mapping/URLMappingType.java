package oracle.dbtools.url.mapping;

import oracle.dbtools.common.util.NullOrEmpty;

/**
 * Different types of mapping URL's.
 *
 */
public enum URLMappingType {
    /**
     * URLs from the base-path down
     */
    BASE_PATH("base-path"),
    /**
     * Canonical URL for this request
     */
    BASE_URL("base-url"),
    /**
     * Match regex
     */
    REGEX("uri-pattern");

    /**
     * Get the attribute name of this type.
     */
    public String attributeName() {
        return attributeName;
    }

    /**
     * Equality match on attribute name.
     *
     * @param text value to test against instance
     * @return true if text matches attribute name of instance
     */
    public boolean equals(CharSequence text) {
        // A null never matches; otherwise the match ignores case, unlike parse which matches
        // attribute names exactly.
        if( text == null ) {
            return false;
        }
        return attributeName.equalsIgnoreCase( text.toString() );
    }

    /**
     * Parse a type from its constant name or attribute name, defaulting to {@link #REGEX}.
     *
     * @param text source
     * @return URLMappingType
     */
    public static URLMappingType parse(final String text) {
        // Null, empty or unknown text all give REGEX.
        URLMappingType type = REGEX;
        if( NullOrEmpty.nullOrEmpty( text ) ) {
            return type;
        }
        try {
            // Constant names match in any case, e.g. "base_url" gives BASE_URL.
            type = URLMappingType.valueOf( text.toUpperCase() );
        }
        catch (IllegalArgumentException e) {
            for(URLMappingType candidate : URLMappingType.values()) {
                // Attribute names must match exactly, so "Base-Path" falls through to REGEX.
                if( candidate.attributeName().equals( text ) ) {
                    type = candidate;
                    break;
                }
            }
        }
        return type;
    }

    /**
     * Create URLMappingType with the given attribute name.
     *
     * @param type attribute name
     */
    URLMappingType(String type) {
        attributeName = type;
    }

    private final String attributeName;

}
