/*
 * Holds the settings of one resource module as a tenant entity: its name, URI prefix, page size,
 * allowed origins, parsing schema, HTTPS requirement, publish state and comments. Each field has a
 * pair of accessor methods named after it, and only the comments and parsingSchema setters return
 * the module for chaining. A new module is the default module named "(default)"; it requires HTTPS
 * and is not published. Its parent is always NO_PARENT, so it sits at the root of the entity tree
 * under which the reader enters templates and handlers. Equality and hashing build on the base
 * entity's and add the module's own fields.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.rt.home.tenants.TenantEntity;
import oracle.dbtools.rt.home.tenants.TenantEntityBase;
import oracle.dbtools.rt.home.tenants.TenantIdentifier;

/**
 * Description for a Resource Module.
 */
public class ResourceModule extends TenantEntityBase implements TenantEntity {

    /**
     * Whether the module demands HTTPS; the reader derives it from the module element's
     * security-constraint attribute.
     */
    public enum Https {
        NO, YES
    }

    /**
     * Stored publish state; the boolean published accessors translate to and from it.
     */
    public enum PublishedState {
        NOT_PUBLISHED, PUBLISHED
    }

    public String comments() {
        return comments;
    }

    public ResourceModule comments(String comments) {
        this.comments = comments;
        return this;
    }

    /**
     * Restores the "(default)" name, which isDefaultModule tests and which makes the writer leave
     * out the name attribute.
     */
    public void defaultModule() {
        name(DEFAULT_MODULE_NAME);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Base entity state must match before any module field is compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ResourceModule other = (ResourceModule) obj;
        // itemsPerPage and status compare directly, name, parsingSchema and uriPrefix compare
        // null-safely, and originsAllowed compares element by element through Arrays.equals.
        if (itemsPerPage != other.itemsPerPage) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (!Arrays.equals(originsAllowed, other.originsAllowed)) {
            return false;
        }
        if (parsingSchema == null) {
            if (other.parsingSchema != null) {
                return false;
            }
        } else if (!parsingSchema.equals(other.parsingSchema)) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        if (uriPrefix == null) {
            if (other.uriPrefix != null) {
                return false;
            }
        } else if (!uriPrefix.equals(other.uriPrefix)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes in the same fields that equals compares, multiplying by 31 at each step, so equal
        // modules get equal hashes; null strings contribute 0.
        result = prime * result + super.hashCode();
        result = prime * result + itemsPerPage;
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + Arrays.hashCode(originsAllowed);
        result = prime * result + (parsingSchema == null ? 0 : parsingSchema.hashCode());
        result = prime * result + (status == null ? 0 : status.hashCode());
        result = prime * result + (uriPrefix == null ? 0 : uriPrefix.hashCode());
        return result;
    }

    public int itemsPerPage() {
        return itemsPerPage;
    }

    public void itemsPerPage(int itemsPerPage) {
        this.itemsPerPage = itemsPerPage;
    }

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    /**
     * Never returns null: an unset array gives an empty list, and otherwise the result is a
     * fixed-size list view backed by the stored array.
     */
    public List<String> originsAllowed() {
        return originsAllowed == null
                ? Collections.<String> emptyList() : java.util.Arrays.asList(originsAllowed);
    }

    /**
     * Keeps the given array reference itself; a call with no arguments stores an empty array,
     * which originsAllowed then reports as an empty list.
     */
    public void orignsAllowed(String... originsAllowed) {
        this.originsAllowed = originsAllowed;
    }

    /**
     * Modules are top-level, so this always answers NO_PARENT, whatever the setter was given.
     */
    @Override
    public TenantIdentifier parentId() {
        return TenantIdentifier.NO_PARENT;
    }

    /**
     * The parent TenantIdentifier must be {@code TenantIdentifier.NO_PARENT} and this operation sets no state.
     */
    @Override
    public void parentId(TenantIdentifier templateId) {
        // nothing to set
    }

    public String parsingSchema() {
        return parsingSchema;
    }

    public ResourceModule parsingSchema(String parsingSchema) {
        this.parsingSchema = parsingSchema;
        return this;
    }

    /**
     * True only when status is PUBLISHED.
     */
    public boolean published() {
        return PublishedState.PUBLISHED == status;
    }

    /**
     * true maps to PUBLISHED, false to NOT_PUBLISHED.
     */
    public void published(boolean published) {
        this.status = published ? PublishedState.PUBLISHED : PublishedState.NOT_PUBLISHED;
    }

    public Https requireHttps() {
        return requireHttps;
    }

    public void requireHttps(Https requireHttps) {
        this.requireHttps = requireHttps;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ResourceModule [id=");
        builder.append(id());
        builder.append(", itemsPerPage=");
        builder.append(itemsPerPage);
        builder.append(", metadata=");
        builder.append(metadata());
        builder.append(", name=");
        builder.append(this.name);
        builder.append(", originsAllowed=");
        builder.append(Arrays.toString(originsAllowed));
        builder.append(", parsingSchema=");
        builder.append(parsingSchema);
        builder.append(", status=");
        builder.append(status);
        builder.append(", uriPrefix=");
        builder.append(uriPrefix);
        builder.append(", comments=");
        builder.append(comments);
        builder.append("]");
        return builder.toString();
    }

    public String uriPrefix() {
        return uriPrefix;
    }

    public void uriPrefix(String uriPrefix) {
        this.uriPrefix = uriPrefix;
    }

    /**
     * Compares by name only, so a module explicitly named "(default)" also counts; a null name
     * gives false.
     */
    public static boolean isDefaultModule(ResourceModule module) {
        return DEFAULT_MODULE_NAME.equals(module.name());
    }

	/**
	 * A new module has itemsPerPage 0, and the writer writes no page-size attribute for that
	 * value.
	 */
	private String name = DEFAULT_MODULE_NAME;
    private String[] originsAllowed;
    private String parsingSchema;
    private Https requireHttps = Https.YES;
    private PublishedState status = PublishedState.NOT_PUBLISHED;
    private String uriPrefix;
    private String comments;
    private int itemsPerPage;

    private static final String DEFAULT_MODULE_NAME = "(default)";

}
