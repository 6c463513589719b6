/*
 * Defines a two-step dispatch contract. First, canDispatch rates a request and returns a Score.
 * Then dispatch takes that same Score back to build the HttpResource, so the Score's handle
 * carries whatever the dispatcher matched between the two calls. Each Score also holds the matched
 * type, the security config, the allowed origins and methods, and the CORS flag that isCorsEnabled
 * combines with the public-resource check.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.rt.authentication.SecurityConfig;
import oracle.dbtools.rt.authentication.SecurityConfigs;

public interface ResourceDispatcher
{

	/**
	 * Sentinel for a refused request: score -1, no type or handle, empty origins and methods, and
	 * CORS off.
	 */
	public static Score NO_MATCH = new Score(null, -1, SecurityConfigs.NONE, null, Iterables.<String>empty(), Iterables.<String>empty(), false);

	Score canDispatch(RequestEntity request);

	HttpResource dispatch(Score score, RequestEntity request) throws IOException;

	class Score
	{
		private final DispatchableResourceType type;
		private final Object handle;
		private final Iterable<String> originsAllowed;
		private final Set<String> allowedMethods;
		private final SecurityConfig scope;
		private final int score;
		private final boolean corsEnabled;

		public Score(DispatchableResourceType type, int score, SecurityConfig scope, Object handle, Iterable<String> originsAllowed, Iterable<? extends CharSequence> allowedMethods, boolean corsEnabled)
		{
			this.type = type;
			this.score = score;
			this.scope = scope;
			this.handle = handle;
			this.originsAllowed = originsAllowed;
			// Method names are upper-cased into a sorted set, so "get" and "GET" collapse to one
			// entry and iteration order is alphabetical.
			Set<String> methods = new TreeSet<String>();
			for (CharSequence method : allowedMethods) {
				methods.add(method.toString().toUpperCase());
			}
			this.allowedMethods = methods;
			this.corsEnabled = corsEnabled;
		}

		public Score(DispatchableResourceType type, int score, SecurityConfig scope, Object handle, String... allowedOrigins)
		{
			// Shorthand that allows only GET and turns CORS on.
			this(type, score, scope, handle, Iterables.iterable(allowedOrigins), Iterables.iterable((CharSequence) HttpMethod.GET), true);
		}

		public Object handle()
		{
			return handle;
		}

		public boolean isCorsEnabled()
		{
			boolean isPublic = RequestDispatchers.isPublicResource(this);
			boolean hasOrigins = !NullOrEmpty.nullOrEmpty(originsAllowed());

			// For example, with corsEnabled true, a non-public resource and no origins, this
			// yields false; adding one origin makes it true.
			return corsEnabled && (isPublic || hasOrigins);
		}

		public Set<String> allowedMethods()
		{
			return allowedMethods;
		}

		public Iterable<String> originsAllowed()
		{
			return originsAllowed;
		}

		public int score()
		{
			return score;
		}

		public SecurityConfig securityRealm()
		{
			return scope;
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("Score [handle=").append(handle).append(", score=").append(score).append(", scope=").append(scope).append(", originsAllowed=").append(originsAllowed).append(", corsEnabled=").append(corsEnabled).append("]");
			return builder.toString();
		}

		public DispatchableResourceType type()
		{
			return type;
		}

		public static boolean isMatch(Score score)
		{
			// The identity check catches the sentinel, and the -1 check also rejects any other
			// Score built with -1.
			return score != null && score != NO_MATCH && score.score != -1;
		}

	}

}
