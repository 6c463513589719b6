package oracle.dbtools.common.errors;

/**
 * <span class="MsgTranslatable" id="MYPE3dsSVSmIS886jusN7s.myp.10.desc"> The
 * reason ORDS is unavailable or not able to connect to the database associated
 * with the pool.</span>
 *
 */
public enum ServiceUnavailableError {
    /**
     * <span class="MsgTranslatable" id="51ptJA+LuqiM1obBbhasAN.myp.20.desc"> The
     * pool's properties are not valid for the intended usage.</span>
     */
    BAD_CONFIGURATION,

    /**
     * <span class="MsgTranslatable" id="2L+gilOBwdKQUlQQdVxwOO.myp.expl.22.desc"> The configuration used for
     * creating the pool no longer exists.</span>
     */
    CONFIGURATION_DOES_NOT_EXIST,

    /** The configuration is a template. See {@link #CONFIGURATION_DOES_NOT_EXIST}. */
    CONFIGURATION_IS_TEMPLATE,

    /**
     * <span class="MsgTranslatable" id="kBA0YlH8AHmXpVIRN0i0oN.myp.expl.22.desc"> A container database with that
     * name does not exist on this host.</span>
     */
    CONTAINER_DOES_NOT_EXIST,

    /** The credentials are not valid. */
    INVALID_CREDENTIALS,

    /**
     * <span class="MsgTranslatable" id="oyFjpgVHM4NKyfiVztfaVy.myp.expl.22.desc"> The super-user password is
     * present but not valid.</span>
     */
    INVALID_ADMIN_CREDENTIALS,

    /**
     * <span class="MsgTranslatable" id="7Wva3Ok9swaRSlKhxJwYNN.myp.90.desc"> Invalid administration credentials
     * were used to connect to the container.</span>
     */
    INVALID_CDB_ADMIN_CREDENTIALS,

    /**
     * The maximum number of sessions was exceeded.
     */
    MAX_SESSIONS_EXCEEDED,

    /**
     * <span class="MsgTranslatable" id="tzR2rOWNeDsS6EXar2bi6z.myp.20.desc"> No
     * credentials provided and either the current user or shared database user is
     * not configured.</span>
     */
    MISSING_PASSWORD,

    /**
     * <span class="MsgTranslatable" id="yr9j/7D1gfFpiCZsmzFoJL.myp.20.desc"> The
     * wallet password was required to obtain the wallet credentials.</span>
     */
    MISSING_WALLET_PASSWORD,

    /**
     * <span class="MsgTranslatable" id="caB1b7BISPvULu2psJVOw5.myp.expl.22.desc"> No administration credentials
     * were provided in the request.</span>
     */
    MISSING_ADMIN_CREDENTIALS,

    /**
     * <span class="MsgTranslatable" id="2zQtXFn5xWyGcymgcailQ.myp.expl.22.desc"> The container database
     * administration credentials are required for the operation but were not
     * provided.</span>
     */
    MISSING_CDB_ADMIN_CREDENTIALS,

    /**
     * <span class="MsgTranslatable" id="KCfnzh6Z/YfjFNDw8BxVco.myp.40.desc"> Proxy
     * authentication request and the service or account do not permit it.</span>
     */
    PROXY_FORBIDDEN,

    /**
     * <span class="MsgTranslatable" id="RaVXxYlcbXyEZxRp5vJqAw.myp.20.desc"> Proxy
     * authentication is allowed but the account's proxy is not authorized to client
     * identity.</span>
     */
    PROXY_NOT_AUTHORIZED,

    /**
     * <span class="MsgTranslatable" id="QX8cQuVJvGGPTukIi9WCYi.myp.expl.20.desc">
     * The pool name is not registered with the database.</span>
     */
    SERVICE_DOES_NOT_EXIST,

    /**
     * <span class="MsgTranslatable" id="EX0uEti3jh7b3QZycwQqTi.myp.expl.20.desc">
     * The account has become locked.</span>
     */
    ACCOUNT_LOCKED,

    /**
     * <span class="MsgTranslatable" id="5bhc4CZnZU4DYL/DdTkTns.myp.expl.20.desc">
     * The password has expired.</span>
     */
    PASSWORD_EXPIRED,

    /**
     * <span class="MsgTranslatable" id="rz5YAofBWe1Z3DV3lklOOy.myp.expl.20.desc">
     * The container switch failed when processing a request for that container
     * identifier.</span>
     */
    SET_CONTAINER_FAILED,

    /**
     * <span class="MsgTranslatable" id="eOhqhh/mxC1z0iuAw90Y0h.myp.50.desc"> An
     * unexpected error occurred when using the connection pool.</span>
     */
    UNEXPECTED_POOL_ERROR,

    /**
     * <span class="MsgTranslatable" id="K7TTBjgBa5RKjUy7BmShv1.myp.40.desc"> A
     * "cman" rejected the connection to the server.</span>
     */
    CMAN_REFUSED_BASED_ON_FILTERING_RULES,

    /**
     * <span class="MsgTranslatable" id="tm8sGwDB/vKE7tGM5nikCj.myp.40.desc"> A
     * "cman" rejected the connection to the server because the "service" (aka
     * pool) is not known.</span>
     */
    CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING,

    /**
     * <span class="MsgTranslatable" id="p62mLc9f2Bfs0UD63rsZXs.myp.desc">
     * UCP.ERR_INVALID_LIFE_CYCLE_STATE.</span>
     */
    POOL_INVALID_LIFE_CYCLE_STATE,

    /**
     * The three predicates below name constants explicitly, so a newly added constant returns
     * false from all of them until it is listed.
     */
    ;

    /**
     * If the configuration, container or service the pool relies on does not exist.
     *
     * @see #mayHaveStaleMetadata()
     *
     * @return {@code true} if the configuration, container or service does not exist.
     */
    public boolean isDoesNotExist() {
        // Only these three. CONFIGURATION_IS_TEMPLATE returns false even though its documentation
        // refers to CONFIGURATION_DOES_NOT_EXIST.
        return CONFIGURATION_DOES_NOT_EXIST == this
                || CONTAINER_DOES_NOT_EXIST == this
                || SERVICE_DOES_NOT_EXIST == this;
    }

    /**
     * If the error may be caused by metadata that is out of date, e.g. the service or container was recreated or the
     * account's password was reset, so the metadata should be refreshed.
     * 
     * @see #isDoesNotExist()
     * @see #isInvalidCredentials()
     *
     * @return {@code true} if the metadata may be stale.
     */
    public boolean mayHaveStaleMetadata() {
        // Overlaps only partly with the other predicates. CONFIGURATION_DOES_NOT_EXIST and the
        // admin credential errors are not here, while missing passwords, pool errors and
        // connection manager refusals are. ACCOUNT_LOCKED and PASSWORD_EXPIRED are not listed.
        return CONTAINER_DOES_NOT_EXIST == this
                || SERVICE_DOES_NOT_EXIST == this
                || INVALID_CREDENTIALS == this
                || MISSING_PASSWORD == this
                || MISSING_WALLET_PASSWORD == this
                || UNEXPECTED_POOL_ERROR == this
                || CMAN_REFUSED_BASED_ON_FILTERING_RULES == this
                || CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING == this
                || POOL_INVALID_LIFE_CYCLE_STATE == this;
    }

    /**
     * If any kind of credentials were not valid.
     * 
     * @return {@code true} for invalid credentials, admin credentials or container admin credentials.
     */
    public boolean isInvalidCredentials() {
        // Missing credentials do not count. INVALID_CREDENTIALS is the only constant also reported
        // by mayHaveStaleMetadata().
        return INVALID_ADMIN_CREDENTIALS == this
                || INVALID_CDB_ADMIN_CREDENTIALS == this
                || INVALID_CREDENTIALS == this;
    }

}
