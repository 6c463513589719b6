/*
 * Marker type for role principals that must also be serializable.
 */
package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.security.Principal;

interface RolePrincipal extends Principal, Serializable {}
