/*
 * Not-found error raised by Dispatcher when no dispatcher matches a request. It is built at the
 * TRACE level and carries the candidate dispatchables, which metadata() returns as the same
 * reference it was given.
 */
package oracle.dbtools.http.entrypoint;

import javax.servlet.ServletRequest;

import oracle.dbtools.common.errors.NotFoundTrait;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.errors.NotFoundException;

public class DispatcherNotFoundException extends NotFoundException implements NotFoundTrait {
	private final Iterable<? extends Dispatchable<ServletRequest>> metadata;
	private static final long serialVersionUID = 2718491125868310076L;


	public DispatcherNotFoundException(Iterable<? extends Dispatchable<ServletRequest>> metadata) {
		super(TRACE );
		this.metadata = metadata;
	}

	/**
	 * Gets request metadata
	 * 
	 * @return request metadata
	 */
	public Iterable<? extends Dispatchable<ServletRequest>> metadata() {
		return metadata;
	}
}
