/*
 * Lets a request carry an already-parsed form body for reuse.
 */
package oracle.dbtools.http.servlet;

interface HasFormBody
{
    public FormBody formBody();
}
