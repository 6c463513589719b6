/*
 * Takes the identity domain callbacks out of each batch and answers them directly. It forwards the
 * remaining callbacks to the delegate as a single batch, in their original order.
 */
package oracle.dbtools.auth.domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers {@link IdentityDomainCallback}s with a fixed identity domain and passes every other
 * callback to the wrapped handler.
 */
public class WithIdentityDomainCallbackHandler implements CallbackHandler {

	private final CallbackHandler delegate;
	private final IdentityDomain identityDomain;

	public WithIdentityDomainCallbackHandler(final CallbackHandler delegate, final IdentityDomain identityDomain) {
		this.delegate = delegate;
		this.identityDomain = identityDomain;
	}

	@Override
	public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// The callbacks that are not identity domain callbacks keep their relative order, so the
		// delegate sees them in the sequence the caller gave.
		List<Callback> rest = new ArrayList<Callback>();
		for (Callback callback : callbacks) {
			if (callback instanceof IdentityDomainCallback) {
				((IdentityDomainCallback) callback).setIdentityDomain(identityDomain);
			} else {
				rest.add(callback);
			}
		}
		// The delegate is not called at all when the batch held only identity domain callbacks.
		if (!rest.isEmpty()) {
			delegate.handle(rest.toArray(new Callback[rest.size()]));
		}
	}
}
