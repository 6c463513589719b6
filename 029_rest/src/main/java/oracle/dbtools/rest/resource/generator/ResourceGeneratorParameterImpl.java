/*
 * Immutable ResourceGeneratorParameter that wraps a plain statement parameter and adds its own
 * aliasing text and kind. Every statement-related accessor delegates to the wrapped parameter,
 * while aliasing and kind are held here. Instances come only from the private Builder, reached
 * through builder() for a new parameter or modify() for a copy. The Builder forwards name, access
 * and type settings to a statement parameter builder and keeps aliasing and kind itself until
 * build().
 */
package oracle.dbtools.rest.resource.generator;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.StatementParameter;
import oracle.dbtools.raptor.datatypes.DataType;

public class ResourceGeneratorParameterImpl implements ResourceGeneratorParameter {

    /**
     * The wrapped parameter
     */
    private final Statement.Parameter parameter;
    private final String aliasing;
    private final Kind kind;

    private ResourceGeneratorParameterImpl(Statement.Parameter parameter,
        String aliasing,
        Kind kind)
    {
        this.parameter = parameter;
        this.aliasing = aliasing;
        this.kind = kind;
    }

    /**
     * This and the other delegating accessors are final, so a subclass cannot make them disagree
     * with the wrapped parameter.
     */
    @Override
    public final ParameterAccess access() {

        return parameter.access();
    }

    @Override
    public final String name() {

        return parameter.name();
    }

    @Override
    public final boolean inbound() {

        return parameter.inbound();
    }

    @Override
    public final boolean outbound() {

        return parameter.outbound();
    }

    @Override
    public final DataType datatype() {

        return parameter.datatype();
    }

    @Override
    public final Class<?> type() {

        return parameter.type();
    }

    @Override
    public final Class<?> logicalType() {

        return parameter.logicalType();
    }

    @Override
    public final Object cast(Object value) {

        return parameter.cast(value);
    }

    @Override
    public final String aliasing() {

        return aliasing;
    }

    @Override
    public final Kind kind() {

        return kind;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("ResourceGeneratorParameter [kind=");
        builder.append(kind);
        builder.append(", access=");
        builder.append(access());
        builder.append(", aliasing=");
        builder.append(aliasing());
        builder.append(", name=");
        builder.append(name());
        builder.append(", type=");
        builder.append(type());
        builder.append("]");
        return builder.toString();
    }

    /**
     * Same layout as toString(), but shows the alias that the given provider assigns to this
     * parameter instead of the stored aliasing text.
     */
    @Override
    public String toString(AliasProvider context) {

        StringBuilder builder = new StringBuilder();
        builder.append("ResourceGeneratorParameter [kind=");
        builder.append(kind);
        builder.append(", access=");
        builder.append(access());
        builder.append(", alias=");
        builder.append(context.getAlias(this));
        builder.append(", name=");
        builder.append(name());
        builder.append(", type=");
        builder.append(type());
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final ResourceGeneratorParameter.Builder modify() {

        // Starts from the wrapped parameter's own builder so name, access and types carry over,
        // then copies aliasing and kind; kind is never null here because build() already gave it a
        // default.
        return new Builder(parameter.modify()).aliasing(aliasing)
            .kind(kind);
    }

    /**
     * A {@link Builder} instance
     * 
     * @return a builder
     */
    public static ResourceGeneratorParameter.Builder builder() {

        // A new builder with no kind set builds a URI parameter and leaves aliasing null.
        return new Builder(StatementParameter.builder());
    }

    private static class Builder implements ResourceGeneratorParameter.Builder {

        /**
         * Receives every statement-level setting; only aliasing and kind stay in this builder.
         */
        private final Statement.Parameter.Builder stmtParamBuilder;
        private String aliasing;
        private Kind kind;

        private Builder(Statement.Parameter.Builder stmtParamBuilder) {
            this.stmtParamBuilder = stmtParamBuilder;
        }

        @Override
        public ResourceGeneratorParameter build() {

            // A kind left unset, or set to null, becomes URI at this point; aliasing may stay
            // null.
            return new ResourceGeneratorParameterImpl(stmtParamBuilder.build(),
                aliasing, kind != null ? kind : Kind.URI);
        }

        @Override
        public Builder name(String name) {

            stmtParamBuilder.name(name);
            return this;
        }

        @Override
        public Builder aliasing(CharSequence aliasing) {

            // Stored as a String taken at this call; passing null clears any earlier aliasing.
            this.aliasing = aliasing == null ? null : aliasing.toString();
            return this;
        }

        @Override
        public Builder kind(Kind kind) {

            // Null is accepted here and is turned into URI by build().
            this.kind = kind;
            return this;
        }

        @Override
        public Builder access(ParameterAccess access) {

            stmtParamBuilder.access(access);
            return this;
        }

        @Override
        public Builder type(Class<?> logicalType) {

            stmtParamBuilder.type(logicalType);
            return this;
        }

        @Override
        public Builder type(Class<?> logicalType,
            Class<?> physicalType)
        {
            stmtParamBuilder.type(logicalType, physicalType);
            return this;
        }

        @Override
        public Builder type(DataType datatype) {

            stmtParamBuilder.type(datatype);
            return this;
        }
    }
}
