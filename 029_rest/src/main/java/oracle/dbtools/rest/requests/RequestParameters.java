/*
 * Exposes a builder from which a request parameter parser is configured.
 */
package oracle.dbtools.rest.requests;

public interface RequestParameters {
    RequestParametersParser.Builder requestParser();
}
