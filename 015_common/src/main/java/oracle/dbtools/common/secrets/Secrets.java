package oracle.dbtools.common.secrets;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The cryptographic support shared by the parts that handle secret values, such as the command
 * line's prompts for passwords.
 */
@Provides
public class Secrets {

    @Inject
    public Secrets() {
    }

    /**
     * This shared instance is not the one the injector makes through the public constructor.
     */
    public static Secrets getInstance() {
        return INSTANCE;
    }

    private static final Secrets INSTANCE = new Secrets();
}
