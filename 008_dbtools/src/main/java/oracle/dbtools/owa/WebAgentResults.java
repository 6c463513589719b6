/*
 * Empty interface for the value that WebAgent.execute returns.
 */
package oracle.dbtools.owa;

public interface WebAgentResults {
}
