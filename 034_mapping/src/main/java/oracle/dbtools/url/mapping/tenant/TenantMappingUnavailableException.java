/*
 * A service-unavailable error that wraps a failure to load a tenant mapping and lists the cause
 * under the pool reason. Its load error kind comes from the cause when the cause carries one, and
 * is UNEXPECTED otherwise.
 */
package oracle.dbtools.url.mapping.tenant;

import java.util.Objects;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;

public class TenantMappingUnavailableException extends ServiceUnavailableException implements TenantMapping.Loader.ExceptionTrait {

    private static final long serialVersionUID = -6993589533269014268L;

    private TenantMappingUnavailableException(Throwable cause) {
        super(SERVER_ERROR, cause, reasons(cause));
    }

    private static Iterable<Reason> reasons(Throwable cause) {
        return Reason.reasons("pool", cause);
    }

    @Override
    public TenantMapping.LoaderError tenantMappingLoadError() {
        Throwable cause = this.getCause();
        if (cause instanceof TenantMapping.Loader.ExceptionTrait) {
            return ((TenantMapping.Loader.ExceptionTrait) cause).tenantMappingLoadError();
        }
        return TenantMapping.LoaderError.UNEXPECTED;
    }

    public static TenantMappingUnavailableException from(Throwable cause) {
        // A cause is required: from rejects null, and the private constructor can be reached only
        // through this method.
        Objects.requireNonNull(cause);
        return new TenantMappingUnavailableException(cause);
    }

}
