/*
 * Gives the base class the JDK's built-in JAXP factories; instance() returns one shared object for
 * code outside dependency injection.
 */
package oracle.dbtools.common.xml;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Hardened JAXP access using the JDK's own implementations.
 */
@Provides(JAXP.class)
public class JAXP extends JAXPBase {

    @Inject
    JAXP() {
        super(new ForceJAXPFactories());
    }

    public static JAXP instance() {
        return INSTANCE;
    }

    private static final JAXP INSTANCE = new JAXP();
}
