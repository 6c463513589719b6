package oracle.dbtools.common.di;

/**
 * Creates instances of types, injecting their dependencies from the scope that holds the factory.
 */
public interface Factory extends oracle.dbtools.injector.Factory {

}
