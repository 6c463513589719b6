package oracle.dbtools.standalone;

import java.io.Serializable;
import java.security.Principal;

/**
 * A serializable standalone user principal with role membership and credential validation.
 */
interface User extends Principal, Serializable {
    /**
     * @param userRole String
     * @return boolean isInRole
     */
    boolean isInRole(String userRole);

    /**
     * @param credential char[]
     * @return boolean validate credential
     */
    boolean validate(char[] credential);
}
