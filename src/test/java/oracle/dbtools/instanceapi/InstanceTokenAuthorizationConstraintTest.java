/*
 * Builds an instance token constraint over a fixed environment map and a proxied servlet request,
 * then checks which header values it authorises: only a header equal to the whole configured token
 * passes, and a 15-character token fails even when the header matches it, while a 16-character one
 * passes.
 */
package oracle.dbtools.instanceapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;

/**
 * The instance token check: the header must hold exactly the token of the environment variable,
 * and a token shorter than the minimum length never authorises.
 */
class InstanceTokenAuthorizationConstraintTest {

    static boolean authorized(String token, String header) {
        // The environment lookup is the map's get, so the variable TOKEN resolves to the given
        // token, and the constraint reads the header named X-Token.
        InstanceTokenAuthorizationConstraint constraint = new InstanceTokenAuthorizationConstraint(FallbackLog.log(),
                Map.of("TOKEN", token)::get, "X-Token", "TOKEN");
        // The proxy answers getHeader("X-Token") with the given header and every other call with
        // null, so a null header means a request without it.
        Object request = Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "X-Token".equals(args[0]) ? header : null);
        return constraint.request((HttpServletRequest) request).authorized(null);
    }

    @Test
    void onlyTheWholeTokenOfTheMinimumLengthAuthorises() {
        assertEquals(true, authorized("0123456789abcdef", "0123456789abcdef"));
        assertEquals(false, authorized("0123456789abcdef", null));
        assertEquals(false, authorized("0123456789abcdef", "0123456789abcde"));
        assertEquals(false, authorized("0123456789abcdef", "0123456789abcdefg"));
        // Same equal pair as above but one character shorter, and now refused.
        assertEquals(false, authorized("0123456789abcde", "0123456789abcde"));
        assertEquals(false, authorized("", ""));
    }
}
