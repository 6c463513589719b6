package oracle.dbtools.rest.metadata.catalog.swagger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * A request body of a handler: the parameters it carries, under the schema name it is written
 * with. Two payloads with the same parameters are equal, so handlers taking the same body share
 * one schema.
 */
public class Payload {

  public final String name;
  public final Handler handler;
  public final List<Parameter> parameters;

  public Payload(Handler handler, TreeSet<Parameter> parameters, String name) {
    this.handler = handler;
    // Copied in the set's iteration order, so two payloads built from sets holding the same
    // parameters get equal lists.
    this.parameters = new ArrayList<>(parameters);
    this.name = name;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality ignores name and handler: handlers whose bodies have the same parameters share one
    // schema.
    return obj instanceof Payload && parameters.equals(((Payload) obj).parameters);
  }

  @Override
  public int hashCode() {
    // Uses only the size, which equal lists always share. Payloads with the same number of
    // parameters fall in one bucket.
    return parameters.size();
  }
}
