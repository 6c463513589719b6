/*
 * Gives access to a ServletConfig held by the implementing object.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.ServletConfig;

public interface HasServletConfig
{
    public ServletConfig getServletConfig();
}
