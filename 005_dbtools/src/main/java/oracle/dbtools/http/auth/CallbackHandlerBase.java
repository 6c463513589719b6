package oracle.dbtools.http.auth;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.common.util.Iterables;

/**
 * Base class for a callbackhandler that re-directs
 * un-handled callbacks to a parent.
 */
public abstract class CallbackHandlerBase implements CallbackHandler {

	protected CallbackHandlerBase(CallbackHandler parent) {
		this.parent = parent;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Handle callbacks
		Deque<Callback> unsupported = new ArrayDeque<>();
		for(Callback callback : callbacks) {
			// A callback is handled by the first handler in the chain that accepts it.
			if(!handle(callback)) {
				unsupported.push(callback);
			}
		}
		
		// If this handler is the root, throw an exception.
		// otherwise send any unsupported callbacks to it's parent.
		if(parent == null) {
			if(!unsupported.isEmpty())
				throw new UnsupportedCallbackException(Iterables.first(unsupported));
		} else {
			// The parent is called even with an empty array, so it always sees the call.
			parent.handle(unsupported.toArray(new Callback[unsupported.size()]));
		}
	}

	/**
	 * Handle the callback, return true if the callback has been handled
	 * @param callback
	 * @return true if the callback has been handled if the callback has not been handled
	 * this handler should return false which ensures  that callbacks are
	 * delegated to parent
	 */
	protected abstract boolean handle(Callback callback);
	
	/**
	 * Send callbacks to parent as an array, return true if the callback(s)
	 * were handled.
	 * @param callbacks
	 * @return true if the callback(s) were handled
	 */
	protected boolean callback(Callback...callbacks) {
		return callback(parent, callbacks);
	}
	
	/**
	 * Stateless call back handling, this allows static calls to handle 
	 * callbacks when they need to be redirected.
	 * @param parent
	 * @param callbacks
	 * @return true if the callback(s) were handled
	 */
	protected static boolean callback(CallbackHandler parent, Callback ...callbacks) {
		try {
			// Fails with NullPointerException when there is no parent.
			parent.handle(callbacks);
			return true;
		} catch (UnsupportedCallbackException e) {
			// Unsupported and I/O failures are both reported as false, so callers cannot tell them
			// apart.
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	protected final CallbackHandler parent;
}
