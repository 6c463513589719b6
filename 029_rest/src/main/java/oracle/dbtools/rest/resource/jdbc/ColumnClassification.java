/*
 * Classifies a result-set column alias by its prefix as a concrete hyperlink, a templated
 * hyperlink, inline JSON, a hyperlink target attribute, or a regular column. An optional trailing
 * "[...]" after a "$" or "^" prefix names a target attribute. Every regular column is represented
 * by the shared NONE instance.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ColumnClassification {
    
    private enum ColumnKind {
        REGULAR,
        CONCRETE_HYPERLINK,
        TEMPLATED_HYPERLINK,
        INLINE_JSON,
        TARGET_ATTRIBUTE
    }
    
    private ColumnClassification(ColumnKind kind, String name, String targetAttributeIdentifier) {
        this.kind = kind;
        this.name = name;
        this.targetAttributeIdentifier = targetAttributeIdentifier;
    }
    
    /**
     * True only for hyperlinks whose alias ended in a bracketed target attribute identifier.
     */
    boolean hasTargetAttributes() {
        return (ColumnKind.CONCRETE_HYPERLINK == kind || ColumnKind.TEMPLATED_HYPERLINK == kind) && (targetAttributeIdentifier != null);
    }

    boolean isHyperlink() {
        return ColumnKind.CONCRETE_HYPERLINK == kind || ColumnKind.TEMPLATED_HYPERLINK == kind;
    }

    boolean isTemplated() {
        return ColumnKind.TEMPLATED_HYPERLINK == kind;
    }
    
    boolean isTargetAttribute() {
        return ColumnKind.TARGET_ATTRIBUTE == kind;
    }

    boolean isJson() {
        return ColumnKind.INLINE_JSON == kind;
    }

    String name() {
        return name;
    }

    String targetAttributeIdentifier() {
        return targetAttributeIdentifier;
    }
    
    /**
     * Worked examples: "$self" gives a concrete hyperlink named "self". "${}item" gives a
     * templated hyperlink named "item". "$self[x]" gives hyperlink "self" with target attribute
     * "x". "$title[self]" gives a TARGET_ATTRIBUTE named "title". "{}doc" gives inline JSON named
     * "doc". "$.id", null and plain names give NONE.
     */
    static ColumnClassification classify(String columnAlias) {
        ColumnKind kind = ColumnKind.REGULAR;
        String name = null;
        String targetAttributeIdentifier = null;
        int targetAttributeIdentifierPosition = 0;
        if (columnAlias != null) {
            Matcher withTargetAttributeMatcher = TARGET_ATTRIBUTE_IDENTIFIER_PATTERN.matcher(columnAlias);
            if (withTargetAttributeMatcher.matches()) {
                targetAttributeIdentifier = withTargetAttributeMatcher.group("value");
                // This position is where the name is cut off, so the bracketed suffix is excluded
                // from the hyperlink name.
                targetAttributeIdentifierPosition = columnAlias.indexOf("[" + targetAttributeIdentifier + "]");
            }
            // order matters
            if (targetAttributeIdentifier != null && (columnAlias.startsWith("$") || columnAlias.startsWith("^"))
                    && columnAlias.substring(1).startsWith("title")) {
                name = "title";
                kind = ColumnKind.TARGET_ATTRIBUTE;
            } else if (columnAlias.startsWith("$") && !columnAlias.startsWith("$.id")) {
                String remainder = (targetAttributeIdentifier == null) ? columnAlias.substring(1)
                        : columnAlias.substring(1, targetAttributeIdentifierPosition);
                if (remainder.startsWith("{}")) {
                    name = remainder.substring(2);
                    kind = ColumnKind.TEMPLATED_HYPERLINK;
                } else {
                    name = remainder;
                    kind = ColumnKind.CONCRETE_HYPERLINK;
                }
            } else if (columnAlias.startsWith("{}")) {
                String remainder = columnAlias.substring(2);
                name = remainder;
                kind = ColumnKind.INLINE_JSON;
            }
        }
        // Regular columns reuse NONE instead of allocating a new instance.
        if (ColumnKind.REGULAR == kind) {
            return NONE;
        } else {
            return new ColumnClassification(kind, name, targetAttributeIdentifier);
        }
    }
    
    public static final ColumnClassification NONE = new ColumnClassification(ColumnKind.REGULAR, null, null);
    /**
     * The greedy ".+" before "[" means the value group is the text inside the last bracket pair.
     */
    public static final Pattern TARGET_ATTRIBUTE_IDENTIFIER_PATTERN = Pattern.compile("^(\\$|\\^).+\\[(?<value>.+)]$");
    
    private final ColumnKind kind;
    private final String name;
    private final String targetAttributeIdentifier;
}
