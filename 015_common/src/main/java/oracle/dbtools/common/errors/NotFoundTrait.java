package oracle.dbtools.common.errors;

/**
 * Marks an error that means the thing asked for does not exist.
 */
public interface NotFoundTrait {

}
