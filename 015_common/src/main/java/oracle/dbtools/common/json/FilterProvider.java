package oracle.dbtools.common.json;

import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import javax.inject.Inject;

import oracle.dbtools.common.di.Dependencies;
import oracle.dbtools.common.di.Factory;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A simple {@link com.fasterxml.jackson.databind.ser.FilterProvider} which is initialized with all the
 * {@link oracle.dbtools.common.json.NamedPropertyFilter}s available.
 */
@Provides(com.fasterxml.jackson.databind.ser.FilterProvider.class)
public class FilterProvider extends SimpleFilterProvider {

  /** Serial version UID */
  private static final long serialVersionUID = -4207682615369812707L;

  /**
   * Initializes a {@link FilterProvider} with all the {@link NamedPropertyFilter}s available.
   * The {@link com.fasterxml.jackson.annotation.JsonFilter} may be used to reference these
   * filters using the {@link NamedPropertyFilter#id() ID} of the filter.
   * 
   * @param dependencies
   *          This is resolved to find any {@link NamedPropertyFilter}s available.
   * @param factory
   *          Used to create {@link NamedPropertyFilter}s.
   */
  @Inject
  public FilterProvider(Dependencies dependencies, Factory factory) {
    // Each provider class found for NamedPropertyFilter is instantiated through the factory and
    // registered under its own id.
    for (Class<?> provider : dependencies.providers(NamedPropertyFilter.class)) {
      NamedPropertyFilter namedPropertyFilter = (NamedPropertyFilter) factory.newInstance(provider);
      // Filters are registered under their id, so two providers with the same id leave only the
      // one added last.
      addFilter(namedPropertyFilter.id(), namedPropertyFilter.filter());
    }
  }
}
