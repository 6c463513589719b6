package oracle.dbtools.plugin.api.di;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * A module: the types it brings to the application and the modules it needs. It may also add
 * services to the application scope and to each request's scope.
 */
public interface DependencyInjectionModule {

	/**
	 * The modules this one needs.
	 */
	@SafeVarargs
	static ModuleDependencies requires(Class<? extends DependencyInjectionModule>... modules) {
		// With no arguments, no modules are required.
		return ModuleDependencies.of(modules);
	}

	/**
	 * The reflections of the given types.
	 */
	static TypeReflections types(Class<?>... types) {
		// A new reflection set each call; a type given twice is kept once.
		return TypeReflections.builder().add(types).build();
	}

	/**
	 * Adds services to the application scope; by default none.
	 */
	default void configureApplicationScope(Services.Builder scope) {
	}

	/**
	 * Adds services to the scope of the request; by default none.
	 */
	default void configureRequestScope(HttpServletRequest request, Services.Builder scope) {
	}

	/**
	 * The modules this one needs; by default none.
	 */
	default ModuleDependencies dependencies() {
		// An empty list: no required modules.
		return requires();
	}

	/**
	 * The types this module adds to the application.
	 */
	TypeReflections types();
}
