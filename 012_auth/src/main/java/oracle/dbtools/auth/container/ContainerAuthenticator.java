package oracle.dbtools.auth.container;

import oracle.dbtools.auth.Authenticator;

/**
 * An {@link Authenticator} that verifies credentials through the security of the application
 * server the program is deployed in.
 */
public interface ContainerAuthenticator extends Authenticator {
}
