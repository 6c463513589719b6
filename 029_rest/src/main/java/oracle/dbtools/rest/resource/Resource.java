/*
 * A resource that writes one element of type T into a servlet response, with a fluent builder for
 * options such as key fields, ignored fields, parent, metadata, editability and resource bundle.
 */
package oracle.dbtools.rest.resource;

import oracle.dbtools.http.errors.ServletResponseException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Resource<T> {

  public interface Builder {

    public Builder includeKeyFields(boolean inKeyFields);

    public Builder hasMetadata(boolean hasMetadata);

    public Builder parent(String parent);

    public Builder ignoreFields(String... ignoreFields);

    public Builder ignoreFields(Iterable<String> ignoreFields);

    public Builder keyFields(String... keyFields);

    public Builder keyFields(Iterable<String> keyFields);

    public Builder editable(boolean editable);

    /**
     * The item and collection builders do not redeclare this setter, so calling it on them returns
     * this base type and drops their extra methods from the chain.
     */
    public Builder resourceBundle(String resourceBundle);

  }

  public void generate(HttpServletRequest request, HttpServletResponse response, T element) throws IOException, ServletResponseException;

}
