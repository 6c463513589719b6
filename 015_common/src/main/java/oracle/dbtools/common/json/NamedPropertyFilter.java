package oracle.dbtools.common.json;

import com.fasterxml.jackson.databind.ser.PropertyFilter;

/**
 * A Jackson named {@link PropertyFilter}.
 * <p>
 * Use the {@link com.fasterxml.jackson.annotation.JsonFilter} annotation on a type along with the
 * corresponding
 * {@link FilterProvider#addFilter(String, com.fasterxml.jackson.databind.ser.PropertyFilter)
 * registered} {@link #id() ID} of the filter to configure a particular type's representation at
 * runtime.
 */
public interface NamedPropertyFilter {

  /** @return The ID of the filter to refer to in code (e.g., {@link com.fasterxml.jackson.annotation.JsonFilter#value()}). */
  String id();

  /** @return The filter instance. */
  PropertyFilter filter();
}
