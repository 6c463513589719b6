/* Stand-in for the maker's application-server security user principal type: a plain principal interface. */
package weblogic.security.spi;

import java.security.Principal;

public interface WLSUser extends Principal {
}
