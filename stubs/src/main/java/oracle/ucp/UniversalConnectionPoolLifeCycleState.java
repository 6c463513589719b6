/* Stand-in for the maker's connection pool life cycle states: a small working replacement. */
package oracle.ucp;

public enum UniversalConnectionPoolLifeCycleState {
    LIFE_CYCLE_STARTING, LIFE_CYCLE_RUNNING, LIFE_CYCLE_STOPPING, LIFE_CYCLE_STOPPED, LIFE_CYCLE_FAILED
}
