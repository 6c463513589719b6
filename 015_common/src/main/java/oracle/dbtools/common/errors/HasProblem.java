package oracle.dbtools.common.errors;

/**
 * A problem in a specific case.
 *
 */
public interface HasProblem {

    /**
     * Problem.
     * 
     * Note: May be null.
     * 
     * @return problem
     */
    Problem.Instance problem();
}
