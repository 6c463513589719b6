/* Stand-in for the maker's application-server security group principal type: a plain principal interface. */
package weblogic.security.spi;

import java.security.Principal;

public interface WLSGroup extends Principal {
}
