package oracle.dbtools.http.routes;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableCollection;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A {@code RoutePatternSetImpl} is an immutable set of instances which uri/url patterns can be
 * match against requests.
 *
 * @param <T>
 * 			The type of target allowed in the mapping
 * 
 * @see RoutePatternSet
 * @see PathNode
 */
class RoutePatternSetImpl<T> implements RoutePatternSet<T> {
	
	/**
	 * Private constructor is used because the sequence is responsible for constructing
	 * the internal data structures.
	 * 
	 * @param declarationIndex
	 * 			The next declaration index to use
	 * @param routes
	 * 			The routes that cannot be matched via the segment tree and must be iterated over
	 * @param mappings
	 * 			The request pattern mappings
	 * @param segmentTree
	 * 			The segment tree that allows pattern matching
	 * 
	 * @see PathNode
	 */
	private RoutePatternSetImpl(int declarationIndex, NavigableMap<RoutePattern, RoutePatternTarget<T>> routes,
			ImmutableMultiMap<RoutePattern, T> mappings, PathNode<T> segmentTree) {
		
		// keep track of the index for tracing order
		this.declarationIndex = declarationIndex;
		
		// save the routes
		this.routes = routes;
				
		// save the immutable multi map that provides the immutable sequence of mappings
		// the original mapping provided
		this.mappings = mappings;
				
		// keep track of the segment tree that is uses to map all the target
		// patterns into a tree based on the elements of the pattern.  this can
		// be very efficient.
		this.segmentTree = segmentTree;
	}

	@Override
	public MatchedTarget<T> choose(HttpServletRequest request) {
		
		// extract the path and trim off the context path.  then try and match
		// against the pattern segment tree.
		UriRequest uri = UriRequest.uriRequest(request);
		
		// see if we can match with the segment tree.  we use this to see if there
		// is something that stands out.
		String path = uri.getPathInfo();
		if (path != null) {
			// The segment tree is a fast path. If its candidate has no route entry or does not
			// actually match, the full linear scan below runs anyway.
			RoutePattern candidate = segmentTree.choose(path);
			if (candidate != null) {
				
				// get the cached mapping for the pattern
				RoutePatternTarget<T> target = routes.get(candidate);
				
				// check if we have target back
				if (target != null) {
				
					// get the pattern match for the request
					RoutePatternMatch match = candidate.matches(request);
					if (match != null) {
						return matchedTarget(match, candidate, target);
					}
				}
			}
		}
		
		// now loop over the patterns and find the first matching pattern.  if one
		// is found, then return the mapping.  we might want to do something where
		// we select based on some weighting.  this would include scoring all the
		// potential patterns and then picking one.
		for (Map.Entry<RoutePattern, RoutePatternTarget<T>> entry : routes.entrySet()) {
			RoutePattern pattern = entry.getKey();
			RoutePatternTarget<T> target = entry.getValue();
			
			// if we have a match, return it.
			RoutePatternMatch match = pattern.matches(request);
			if (match != null) {
				return matchedTarget(match, pattern, target);
			}
		}
		
		// else we did not find a matching pattern
		return null;
	}

	@Override
	public MatchedTarget<T> choose(String path) {
		
		// see if we can match with the segment tree.  we use this to see if there
		// is something that stands out.
		RoutePattern byPathSegment = segmentTree.choose(path);
		if (byPathSegment != null) {
			RoutePattern candidate = byPathSegment;
		
			// get the cached mapping for the pattern
			RoutePatternTarget<T> target = routes.get(candidate);
			
			// check if we have target back
			if (target != null) {
			
				// get the pattern match for the request
				RoutePatternMatch match = candidate.matches(path);
				if (match != null) {
					return matchedTarget(match, candidate, target);
				}
			}
		}
		
		// now loop over the patterns and find the first matching pattern.  if one
		// is found, then return the mapping.  we might want to do something where
		// we select based on some weighting.  this would include scoring all the
		// potential patterns and then picking one.
		for (Map.Entry<RoutePattern, RoutePatternTarget<T>> entry : routes.entrySet()) {
			RoutePattern pattern = entry.getKey();
			RoutePatternTarget<T> target = entry.getValue();
		
			// if we have a match, return it.
			RoutePatternMatch match = pattern.matches(path);
			if (match != null) {
				return matchedTarget(match, pattern, target);
			}
		}
		
		// else we did not find a matching pattern
		return null;
	}
	
	private MatchedTarget<T> matchedTarget(RoutePatternMatch match, RoutePattern pattern, RoutePatternTarget<T> target) {
		MatchedTargetImpl<T> matched = new MatchedTargetImpl<T>(match, pattern, target.declarationOrder, target.target);
		for (T other : mappings.values(pattern)) {
			matched.targets.add(other);
		}
		return matched;
	}
	
	/**
	 * Returns true if the given pattern is in the set.
	 * 
	 * @param key
	 * 			The pattern being tested
	 * 
	 * @return True if the pattern is in the set
	 */
	public boolean containsKey(Object key) {
		return routes.containsKey(key);
	}
	
	@Override
	public ImmutableCollection<Map.Entry<RoutePattern,T>> entries() {
		return mappings.entries();
	}
	
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RoutePatternSetImpl<?> other = (RoutePatternSetImpl<?>) obj;
        if (routes == null) {
            if (other.routes != null)
            	return false;
        } else if (!routes.equals(other.routes))
            return false;
        return true;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((routes == null) ? 0 : routes.hashCode());
		return result;
	}
	
	@Override
	public boolean isEmpty() {
		return routes.isEmpty();
	}
	
	@Override
	public Builder<T> modify() {
		return new Builder<T>(this);
	}
	
	public int size() {
		return routes.size();
	}

	/**
	 * Returns the string representation of the set, which lists its routes.
	 * 
	 * @return The string representation of the mapping
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RoutePatternSetImpl [routes=");
		builder.append(routes);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The {@code RoutePatternSetImpl.Builder} manages building up and modifying a 
	 * {@link RoutePatternSetImpl}.  It is a convenience instance that allows you to create 
	 * one and map multiple entries into it.
	 * <p>
	 * When built from a previous instance, the previous mappings and routes are copied and
	 * each new mapping that was not present before is added to the routes and the segment tree
	 * with the next declaration index.
	 * 
	 * @param <T>
	 * 			The type of targets added to the builder.
	 */
	static class Builder<T> implements RoutePatternSet.Builder<T> {
		
		/**
		 * Construct the builder with the original sequence.
		 * 
		 * @param existing
		 * 			The original sequence, may be null
		 */
		Builder(RoutePatternSetImpl<T> existing) {
			this.existing = existing;
			this.overrides = Immutables.multiMaps().builder();
			this.allowMultipleTargets = (existing == null) ? false : existing.allowMultipleTargets;
		}
		
		@Override
		public Builder<T> add(RoutePattern route, T target) {
			
			// get the existing mapping for the pattern in the original builder
			Objects.requireNonNull(target);
			// A pattern already in the original set can never be re-added without
			// allowMultipleTargets, even when the target is the same.
			ImmutableCollection<T> existingTargets = existing == null ? 
					Immutables.lists().empty() : existing.mappings.values(route);
				
			// see if we can stop the add
			if ((this.allowMultipleTargets == false)
					&& (!existingTargets.isEmpty())) {
						throw new DuplicateRoutePatternException(existingTargets, route);
			}
				
			// check that we do not have the same patter mapped to many targets.  this
			// might not be intended before another target entry
			T existingOverride = overrides.get(route);
			// Adding the same pattern with the same target twice is accepted silently. A different
			// target fails unless multiple targets are allowed.
			if ((this.allowMultipleTargets == false) 
					&& (existingOverride != null)) {
				
				// make sure the target being added is not the originally mapped target
				if (!existingOverride.equals(target)) {
					throw new DuplicateRoutePatternException(existingOverride, route);
				}
			}
			else if (!target.equals(existingOverride)) {
				
				// add the entry to the overrides.  note that the map builder flag determines
				// if there is an error with duplicates entries.  
				overrides.add(route, target);
			}
			
			return this;
		}
		
		@Override
		public Builder<T> add(RoutePatternSet<T> existing) {
			
			// get all the patterns and add them
			for (Map.Entry<RoutePattern, T> mapping : existing.entries()) {
				add(mapping.getKey(), mapping.getValue());
			}
			
			return this;
		}
		
		@Override
		public Builder<T> add(String pattern, T target) {
			
			// parse the pattern and then we can add the route
			final RoutePattern route = ROUTE_PATTERNS.routePattern(pattern);
			return add(route, target);
		}

		@Override
		public RoutePatternSet.Builder<T> allowMultipleTargets(boolean allowMultipleTargets) {
			this.allowMultipleTargets = allowMultipleTargets;
			
			return this;
		}

		@Override
		public RoutePatternSet<T> build() {
			
			// if we have a previous set and no overrides, then just return the previous
			// directly.
			if ((existing != null) && (overrides.isEmpty())) {
				return existing;
			}
			
			// else adjust the previous original list as follows:
			//
			// 1.  Copy the original mapping over and add the patterns to the current list.  we
			//     want to build up and immutable collection and it really is not worth 
			//     manipulating the original directly since its going to be thrown away anyway.
			//
			// 2.  Record the declaration order of each new route.
			//
			// 3.  Now build up the segment tree for the given routes.  we do this so we get
			//     the patterns that are mapped by the path nodes.
			//
			// 4.  Finally create the new sequence for the given routes.
		
			// create a builder that allows us to build the initial mappings, which means we
			// allow duplicates.  we do this because pattern that are mapped to many targets
			// are allowed.
			int declarationIndex = (existing == null) ? 0 : existing.declarationIndex;
			PathNode<T> segmentTree = PathNode.root();
			ImmutableMultiMap.Builder<RoutePattern, T> mappings = Immutables.multiMaps().builder();
			
			// if we have an existing collection, then copy the mapping over
			if (existing != null) {
				// The existing mappings are copied first, so addIfAbsent below skips overrides
				// that are already present.
				mappings.add(existing.mappings);
				for (Map.Entry<RoutePattern, T> mapping : existing.mappings.entries()) {
					segmentTree.add(mapping.getKey(), mapping.getValue());
				}
			}
			
			// with the previous mappings included, we can now reiterate over the overrides
			// and add them to the mapping
			ImmutableMultiMap<RoutePattern, T> overrides = this.overrides.build();
			
			// create a sorted map of the routes, starting from the existing ones
			NavigableMap<RoutePattern, RoutePatternTarget<T>> routes = new TreeMap<RoutePattern, RoutePatternTarget<T>>(
					(existing == null) ? Collections.<RoutePattern, RoutePatternTarget<T>>emptyMap() : existing.routes);
					
			// so lets build up the new mapping.  with this mapping we
			for (Map.Entry<RoutePattern, T> entry : overrides.entries()) {
				RoutePattern pattern = entry.getKey();
				T value = entry.getValue();
				
				// now make sure it was not added before...
				if (mappings.addIfAbsent(pattern, value)) {
					
					// add the pattern to the set of routes so we have a cached version of it and 
					// can use it to order the targets
					routes.putIfAbsent(pattern, new RoutePatternTarget<T>(declarationIndex, value));
					
					// now we can add the pattern mapping into the segment tree
					segmentTree.add(pattern, value);
					
					// finally, increment the declaration index
					declarationIndex++;
				}				
			}
						
			// now create the new request pattern sequence with the updated mapping, 
			// and we can done
			RoutePatternSetImpl<T> result = new RoutePatternSetImpl<T>(declarationIndex, routes, mappings.build(), segmentTree);
			result.allowMultipleTargets = this.allowMultipleTargets;
			return result;
		}
		
		/**
		 * Reuses the {@link RoutePatternSet#toString()} to render as a string.
		 */
		@Override
		public String toString() {
			// This builds a full set on every call. With an existing set and no overrides, it just
			// prints that set.
			return build().toString();
		}
		
		/**
		 * The original immutable mapping.
		 */
		private final RoutePatternSetImpl<T> existing;
	
		/**
		 * The overrides that are applied when building a sequence.
		 */
		private final ImmutableMultiMap.Builder<RoutePattern, T> overrides;
	
		/**
		 * Flag which determines if duplicate targets are allowed.
		 */
		private boolean allowMultipleTargets;
	}
	
	private static final class MatchedTargetImpl<T> implements MatchedTarget<T> {
	
		private MatchedTargetImpl(RoutePatternMatch match, RoutePattern pattern, int index, T target) {
			this.match = match;
			this.pattern = pattern;
			this.index = index;
			// The target stored first for that pattern in routes comes first; the other targets
			// mapped to the pattern follow it.
			this.targets = new LinkedHashSet<>();
			this.targets.add(target);
		}
		
		@Override
		public int index() {
			return index;
		}
		
		@Override
		public MultiMap<String, String> parameters() {
			return match.parameters();
		}
		
		@Override
		public MultiMap<String, String> parameters(boolean decode) {
			return match.parameters(decode);
		}
	
		@Override
		public RoutePattern pattern() {
			return pattern;
		}
		
		@Override
		public Set<T> targets() {
			return targets;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("MatchedRequestPattern [index=");
			builder.append(index);
			builder.append(", pattern=");
			builder.append(pattern);
			builder.append(", match=");
			builder.append(match);
			builder.append(", targets=");
			builder.append(targets);
			builder.append("]");
			return builder.toString();
		}
		
		private final int index;
		
		private final RoutePatternMatch match;
		
		private final RoutePattern pattern;
		
		private final Set<T> targets;
	}
	
	/**
	 * A mapping for a {@code RoutePatternTarget} provides the detailed information about a
	 * mapping.
	 * 
	 * @param <T>
	 * 			The type of target
	 */
	private static class RoutePatternTarget<T> {

		/**
		 * Constructs a mapping for a given pattern.
		 * 
		 * @param declarationOrder
		 * 			The order the pattern was declared
		 * @param target
		 * 			The target of the mapping
		 */
		RoutePatternTarget(int declarationOrder, T target) {
			this.declarationOrder = declarationOrder;
			this.target = target;
			// The hash is cached, so equals can reject a mismatch cheaply before comparing
			// targets. declarationOrder plays no part in equality.
			this.hashCode = Objects.hash(target);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			
			if (obj == null) {
				return false;
			}
			
			if (!(obj instanceof RoutePatternTarget)) {
				return false;
			}
			
			RoutePatternTarget<?> other = (RoutePatternTarget<?>)obj;
			return (hashCode == other.hashCode)
					&& Objects.equals(target, other.target);
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(target);
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("RoutePatternMappingImpl [declarationOrder=");
			builder.append(declarationOrder);
			builder.append(", target=");
			builder.append(target);
			builder.append("]");
			return builder.toString();
		}
		
		private final transient int declarationOrder;
		
		private final T target;
		
		private final transient int hashCode;
		
	}
	
	/**
	 * The mappings from each pattern to its targets, in the order they were added.
	 */
	private final transient ImmutableMultiMap<RoutePattern, T> mappings;
	
	/**
	 * The routes is a mapping from the original patterns included in the set.
	 */
	private final NavigableMap<RoutePattern, RoutePatternTarget<T>> routes;
	
	/**
	 * The segment tree represents the set of possible request pattern targets that
	 * this sequence can match.  If a request path does not match then the set of collection
	 * of sequence patterns are iterated over.
	 */
	private final transient PathNode<T> segmentTree;
	
	/**
	 * The interned instance of the URL patterns factory.
	 */
	private static RoutePatterns ROUTE_PATTERNS = RoutePatterns.getInstance();
	
	/**
	 * Flag which determines if duplicate targets are allowed.
	 */
	public boolean allowMultipleTargets;
	
	/**
	 * This is used to construct tie breaking behavior for dealing with request containing the same set
	 * of patterns.
	 */
	public int declarationIndex;
}
