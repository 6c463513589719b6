/*
 * Exposes a servlet request's headers as EntityHeaders by delegating to the request. Names are
 * iterated from getHeaderNames. header returns a lazy view whose values are fetched from
 * getHeaders each time they are iterated.
 */
package oracle.dbtools.rt.web;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaderBase;
import oracle.dbtools.rt.entity.EntityHeaders;

public class HTTPRequestEntityHeaders implements EntityHeaders {
	
	@Override
	public int compareTo(final EntityHeaders o) {
		// Every instance compares as equal to any other headers, so this gives no ordering.
		return 0;
	}

	@Override
	public EntityHeader header(final CharSequence name) {
		final String n = name.toString();
		// A header object is returned even for a name the request lacks, so callers cannot detect
		// a missing header by testing for null.
		return new EntityHeaderBase(name) {
			@Override
			public Iterable<String> values() {
				return new Iterable<String>() {
					@Override
					public Iterator<String> iterator() {
						return _values(n);
					}
				};
			}
		};
	}

	@Override
	public Iterator<String> iterator() {
		return Iterators.iterator(request.getHeaderNames());
	}
	
	@Override
	public String toString() {
		return Entities.toString(this);
	}

	public HTTPRequestEntityHeaders(final HttpServletRequest request) {
		this.request = request;
	}
	
	private Iterator<String> _values(final String n) {
		return Iterators.iterator(request.getHeaders(n));
	}
	private final HttpServletRequest request;
}
