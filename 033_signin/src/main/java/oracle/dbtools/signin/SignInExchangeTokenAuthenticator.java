/*
 * Checks a signed JSON Web Token presented for a sign-in token exchange and turns it into an
 * authentication result. The constructor builds one parser from the public key, allowed age, clock
 * and log. verify parses the token, then checks the cloud identity, the subject and the
 * CONSOLE_ADMIN role in that order, returning invalid at the first check that fails. A token that
 * passes every check yields a principal with three fixed roles. The principal is named after the
 * subject, with user OCIDs shortened to their last segment. A null parse result raises
 * BadTokenExchangeRequestException, while an InvalidTimeValueException is logged and yields
 * invalid.
 */
package oracle.dbtools.signin;

import java.time.Clock;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.JsonObject;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AutonomousDatabaseJWT;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.jwt.InvalidTimeValueException;
import oracle.dbtools.auth.jwt.JSONWebToken;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class SignInExchangeTokenAuthenticator {

    @Inject
    public SignInExchangeTokenAuthenticator(
            @Named("security.jwt.publicKey") final String publicKeyB64,
            @Named(SignInSettings.TOKEN_EXCHANGE_JWT_ALLOWED_AGE) final TimeDuration allowedAge,
            final RoleBasedPrincipals principals,
            final Log log,
            final Clock clock,
            CloudIdentity adbSODAIdentity) {
        this.principals = principals;
        this.log = log;
        // The parser is built once and reused by every verify call, so its key, allowed age and
        // clock stay fixed for the life of this object.
        this.jwt = JSONWebToken.builder()
            .allowedAge(allowedAge)
            .clock(clock)
            .log(log)
            .publicKeyB64(publicKeyB64)
            .build();
        this.cloudIdentity = adbSODAIdentity;
    }

    /**
     * The order of checks decides which reason gets logged: identity first, then subject, then
     * roles, and each failure returns invalid without trying the later checks.
     */
    protected AuthenticationResult verify(String token) throws BadTokenExchangeRequestException
    {
        try
        {
            JsonObject jsonPayload = jwt.parse(token);
            // A token that parses to no payload is reported as a bad request rather than an
            // invalid result, so callers must handle the exception as well as the invalid return.
            if (jsonPayload == null)
            {
                throw new BadTokenExchangeRequestException(27003);
            }
            
            final AutonomousDatabaseJWT adbJWT = AutonomousDatabaseJWT.builder()
                .token(jsonPayload)
                .build();

            // Check Cloud Identity
            if (!verifyCloudIdentity(adbJWT))
            {
                return AuthenticationResult.invalid();
            }

            // Make sure the subject identity is valid
            String subject = verifySubjectIdentity(adbJWT);
            if (subject == null)
            {
                return AuthenticationResult.invalid();
            }
            
            // Make sure the required role(s) are present
            List<AutonomousDatabaseJWT.Role> roles = adbJWT.roles();
            // An empty role list is logged separately from a list lacking CONSOLE_ADMIN, though
            // both give the same invalid result.
            if (roles.isEmpty())
            {
                log.info("SignInExchangeTokenAuthenticator - JSON Web Token does not specify any roles");
                return AuthenticationResult.invalid();
            }
            boolean requiredRoleSpecified = false;
            // Role names are compared exactly and case-sensitively; the loop stops at the first
            // CONSOLE_ADMIN, and any other roles in the token are ignored.
            for (AutonomousDatabaseJWT.Role roleObject : roles)
            {
                if (CONSOLE_ADMIN_ROLE.equals(roleObject.name))
                {
                    requiredRoleSpecified = true;
                    break;
                }
            }
            if (!requiredRoleSpecified)
            {
                log.info("SignInExchangeTokenAuthenticator - JSON Web Token roles does not specify required " + CONSOLE_ADMIN_ROLE + " role");
                return AuthenticationResult.invalid();
            }
            
            // The granted name is the checked subject passed through clientIdentifier, so a
            // subject of "ocid1.user.oc1..abc" becomes the principal "abc".
            return validResult(clientIdentifier(subject));
        }
        catch (InvalidTimeValueException e)
        {
            // Time failures are logged at info, with the exception itself only at fine, and then
            // fall through to the invalid result below.
            log.info("SignInExchangeTokenAuthenticator - JSON Web Token due to an invalid time property");
            log.fine(e);
        }
        return AuthenticationResult.invalid();
    }

    /**
     * The roles granted are fixed and do not depend on which roles the token carried beyond the
     * required one.
     */
    protected AuthenticationResult validResult(String subject)
    {
        final RoleBasedPrincipal principal = principals.builder(subject)
            .add("SQL Developer")
            .add("SODA Developer")
            .add("SQL Administrator")
            .build();
        return AuthenticationResult.valid(principal);
    }
    
    /**
     * Rules: a missing sub fails; a token with a cloud username must have sub "SSO"; an "SSO" sub
     * must carry a cloud username, which is returned instead of the sub. For example, sub "SSO"
     * with cloud username "u1" returns "u1", and sub "x" with no cloud username returns "x".
     */
    protected String verifySubjectIdentity(AutonomousDatabaseJWT adbJWT)
    {
        String subject = adbJWT.sub();
        if (subject == null)
        {
            log.info("SignInExchangeTokenAuthenticator - JSON Web Token subject is not specified");
            return null;
        }
        String cloudUsername = adbJWT.cloudUsername();

        if (cloudUsername != null && !SSO_SUBJECT.equals(subject))
        {
            log.info("SignInExchangeTokenAuthenticator - JSON Web Token subject is not SSO");
            return null;
        }
        
        if (SSO_SUBJECT.equals(subject))
        {
            if (cloudUsername == null)
            {
                log.info("SignInExchangeTokenAuthenticator - JSON Web Token does not specify a cloud username for SSO subject");
                return null;
            }
            return cloudUsername;
        }
        else
        {
            return subject;
        }
    }

    /**
     * Strip any subject value that looks like a cloud user OCID
     * to provide a friendlier subject value (while maintaining
     * long-form subjects and GUIDs as is)
     */
    private String clientIdentifier(String subject)
    {
        // The prefix test ignores case, so "OCID1.USER.oc1..abc" is shortened too; everything up
        // to and including the last dot is dropped, and other subjects such as GUIDs pass through
        // unchanged.
        if (subject != null && subject.toLowerCase().startsWith(OCID_USER_PREFIX))
        {
            int lastSeparatorIndex = subject.lastIndexOf('.');
            if (lastSeparatorIndex > 0 && lastSeparatorIndex < subject.length())
            {
                return subject.substring(lastSeparatorIndex + 1);
            }
        }
        return subject;
    }

    /**
     * Each of the three pairs matches only when both sides are null or both are present and equal.
     * A configured value with a missing token value fails, and so does the reverse. The database
     * OCID is compared to the cloud database name ignoring case, while the database name and
     * tenant are compared exactly.
     */
    private boolean verifyCloudIdentity(AutonomousDatabaseJWT adbJWT)
    {
        // DB Name
        if ((cloudIdentity.databaseName() == null && adbJWT.databaseName() == null) ||
            (cloudIdentity.databaseName() != null && cloudIdentity.databaseName().equals(adbJWT.databaseName())))
        {
            // database OCID & cloudDatabaseName
            if ((cloudIdentity.databaseOCID() == null && adbJWT.cloudDatabaseName() == null) ||
                (cloudIdentity.databaseOCID() != null && cloudIdentity.databaseOCID().equalsIgnoreCase(adbJWT.cloudDatabaseName())))
            {
                // tenant OCID & JWT tenant name
                if ((cloudIdentity.tenantOCID() == null && adbJWT.tenantName() == null) ||
                    (cloudIdentity.tenantOCID() != null && cloudIdentity.tenantOCID().equals(adbJWT.tenantName())))
                {
                    return true;
                }
                else
                {
                    log.info("SignInExchangeTokenAuthenticator - JSON Web Token tenant name does not match the Cloud Identity tenant OCID");
                }
            }
            else
            {
                log.info("SignInExchangeTokenAuthenticator - JSON Web Token cloud database name does not match the Cloud Identity database OCID");
            }
        }
        else
        {
            log.info("SignInExchangeTokenAuthenticator - JSON Web Token database name does not match the Cloud Identity database name");
        }
        return false;
    }
    

    private final JSONWebToken jwt;
    private final Log log;
    private final RoleBasedPrincipals principals;
    private final CloudIdentity cloudIdentity;

    /**
     * The subject value that means the real user is carried in the cloud username claim instead.
     */
    private static final String SSO_SUBJECT = "SSO";

    private static final String CONSOLE_ADMIN_ROLE = "CONSOLE_ADMIN";

    private static final String OCID_USER_PREFIX = "ocid1.user.";
}
