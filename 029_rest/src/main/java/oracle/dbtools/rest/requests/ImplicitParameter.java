/*
 * Defines the fixed set of implicit bind parameters that a resource statement may reference. Each
 * constant is built once from a builder that defaults to a String IN parameter and is then
 * narrowed per constant. Statements are matched against these through parameterName(). register
 * adds the declared type, access and kind for each implicit name a statement uses whose type is
 * still unknown. outbound picks the OUTBOUND entries a statement references, and
 * usesPaginationParameter tests for any of the six paging names in one call.
 */
package oracle.dbtools.rest.requests;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.UnknownParameterType;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameterImpl;

/**
 * Implicit Resource Parameters
 */
public enum ImplicitParameter {
    /**
     * Anything a constant does not override keeps the defaults from as(name); BODY delivers raw
     * bytes while BODY_TEXT delivers a character stream.
     */
    BODY(as("body").type(InputStream.class)),
    BODY_TEXT(as("body_text").type(Reader.class)),
    /**
     * A header-kind parameter aliased to the Content-Type header text, so it maps to that header
     * rather than a plain bind.
     */
    CONTENT_TYPE(as("content_type").kind(ResourceGeneratorParameter.Kind.HEADER).aliasing(HttpHeader.CONTENT_TYPE.text())),
    CURRENT_USER(as("current_user")),
    FETCH_OFFSET(as("fetch_offset").type(BigInteger.class)),
    FETCH_SIZE(as("fetch_size").type(BigInteger.class)),
    /**
     * FORWARD_LOCATION and STATUS_CODE are OUT header parameters aliased to internal headers, so
     * the statement sets them instead of receiving them.
     */
    FORWARD_LOCATION(as("forward_location")
                             .access(ParameterAccess.OUT)
                             .kind(ResourceGeneratorParameter.Kind.HEADER)
                             .aliasing(InternalHeaders.FORWARD)),
    PAGE_OFFSET(as("page_offset").type(BigInteger.class)),
    PAGE_SIZE(as("page_size").type(BigInteger.class)),
    ROW_COUNT(as("row_count").type(BigInteger.class)),
    ROW_OFFSET(as("row_offset").type(BigInteger.class)),
    STATUS_CODE(as("status_code")
                        .access(ParameterAccess.OUT)
                        .kind(ResourceGeneratorParameter.Kind.HEADER)
                        .aliasing(InternalHeaders.STATUS_CODE));

    private final ResourceGeneratorParameter parameter;

    /**
     * Computed once in the static block from values() in declaration order; outbound(Statement)
     * walks only this list.
     */
    private static final List<ImplicitParameter> OUTBOUND;

    static {
        OUTBOUND = Arrays.asList(values()).stream().filter(parameter -> parameter.asParameter().outbound()).collect(Collectors.toList());
    }

    /**
     * Builds the descriptor at once, so every constant holds a finished parameter rather than a
     * builder.
     */
    private ImplicitParameter(ResourceGeneratorParameter.Builder parameter) {
        this(parameter.build());
    }

    private ImplicitParameter(ResourceGeneratorParameter parameter) {
        this.parameter = parameter;
    }

    public ResourceGeneratorParameter asParameter() {
        return parameter;
    }

    public String parameterName() {
        return asParameter().name();
    }

    public boolean usedIn(Statement stmt) {
        return stmt.usesParameter(parameter.name());
    }

    /**
     * Enum constants are initialised before this static field, so calling parameterName() on them
     * here is valid; the whole array goes to usesParameter in one check.
     */
    private static final String[] PAGINATION_PARAMETERS = new String[] {
            FETCH_OFFSET.parameterName(),
            FETCH_SIZE.parameterName(),
            PAGE_OFFSET.parameterName(),
            PAGE_SIZE.parameterName(),
            ROW_COUNT.parameterName(),
            ROW_OFFSET.parameterName() };

    public static boolean usesPaginationParameter(Statement stmt) {
        return stmt.usesParameter(PAGINATION_PARAMETERS);
    }

    public static Iterable<ResourceGeneratorParameter> outbound(Statement stmt) {
        final List<ResourceGeneratorParameter> implicitOutbounds = new ArrayList<>();
        for (final ImplicitParameter outbound : OUTBOUND) {
            if (outbound.usedIn(stmt)) {
                implicitOutbounds.add(outbound.asParameter());
            }
        }

        return implicitOutbounds;
    }

    /**
     * Returns stmt itself when no implicit parameter needed typing, otherwise a new statement
     * built from the modifier. Example: a statement using page_size with an unknown type gets
     * page_size added as a BigInteger IN parameter; if it already had a type it is left unchanged.
     */
    public static Statement register(Statement stmt) {
        final Statement.Builder modified = stmt.modify();

        boolean changed = false;
        for (final ImplicitParameter implicit : ImplicitParameter.values()) {
            if (stmt.usesParameter(implicit.parameterName())) {
                final Statement.Parameter existing = stmt.parameter(implicit.parameterName());
                // A parameter that already has a concrete type is skipped, so a type given on the
                // statement takes precedence over the implicit default.
                if (unknownType(existing)) {
                    implicit.asParameter().add(modified);
                    changed = true;
                }
            }
        }

        return changed ? modified.build() : stmt;
    }

    private static ResourceGeneratorParameter.Builder as(String parameterName) {
        return ResourceGeneratorParameterImpl.builder()
                .name(parameterName)
                .type(String.class)
                .access(ParameterAccess.IN);
    }

    /**
     * Compares class identity against the UnknownParameterType marker class.
     */
    private static boolean unknownType(Statement.Parameter parameter) {
        return UnknownParameterType.class == parameter.type();
    }
}
