package oracle.dbtools.rt.authentication;

import java.io.Serializable;
import java.security.Principal;

/**
 * Marker type for user principals; Serializable so they can be kept in session state.
 */
interface UserPrincipal extends Principal, Serializable {}
