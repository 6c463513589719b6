package oracle.dbtools.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A central Jackson {@link com.fasterxml.jackson.databind.ObjectMapper}.
 * 
 * <p>
 * Ignore unknown properties when deserializing and enable indentation when serializing.
 */
@Provides(com.fasterxml.jackson.databind.ObjectMapper.class)
public class ObjectMapper extends com.fasterxml.jackson.databind.ObjectMapper {

  /** Serial version UID */
  private static final long serialVersionUID = -7634174851630801317L;

  /** @param filterProvider The {@link com.fasterxml.jackson.databind.ser.FilterProvider}. */
  @Inject
  public ObjectMapper(com.fasterxml.jackson.databind.ser.FilterProvider filterProvider) {
    // Unknown JSON properties are ignored instead of failing deserialization.
    disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    enable(SerializationFeature.INDENT_OUTPUT);
    // The injected filter provider is needed for any type marked with JsonFilter to serialize
    // against a registered id.
    setFilterProvider(filterProvider);
  }
}
