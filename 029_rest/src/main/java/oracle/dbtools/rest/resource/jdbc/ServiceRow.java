/*
 * Holds one handler's identifiers, HTTP method, source type, pagination settings and optional
 * source head as package-visible final fields.
 */
package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * 
 * Wraps data from the REST metadata tables.
 * 
 */
class ServiceRow {

    /**
     * Module, template and handler ids are kept as Number, with no conversion.
     */
    final Number moduleId;
    final Number templateId;
    final Number handlerId;
    final String method;
    final String sourceType;
    final String sourceHead;
    final PaginationMetadata pagination;

    ServiceRow(final Number moduleId, final Number templateId, final Number handlerId, final String method,
            final String sourceType, final PaginationMetadata pagination) {
        // Leaves sourceHead null.
        this(moduleId, templateId, handlerId, method, sourceType, pagination, null);
    }

    ServiceRow(final Number moduleId, final Number templateId, final Number handlerId, final String method,
            final String sourceType, final PaginationMetadata pagination, final String sourceHead) {

        this.moduleId = moduleId;
        this.templateId = templateId;
        this.handlerId = handlerId;
        this.method = method;
        this.sourceType = sourceType;
        this.pagination = pagination;
        this.sourceHead = sourceHead;

    }
}
