/*
 * Produces the response entity for a given request and may throw IOException.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

public interface HasResponse {
	Entity response(final RequestEntity request) throws IOException;
}
