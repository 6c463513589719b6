package oracle.dbtools.injector.impl;

/**
 * Thrown when a directed graph whose cycle policy is to report cycles contains cycles.
 */
class DirectedGraphCycleException extends Exception {
    DirectedGraphCycleException(Iterable<? extends Path<?, ?>> paths) {
        // The message is the text of the paths when the exception is made; it stays the same even
        // if the paths change later.
        super(paths.toString());
        this.paths = paths;
    }

    /**
     * The cycles found, each as the path that closes it.
     */
    Iterable<? extends Path<?, ?>> paths() {
        return paths;
    }

    /**
     * Transient because the paths need not be serializable, so a deserialized exception returns
     * null from paths().
     */
    private final transient Iterable<? extends Path<?, ?>> paths;

    private static final long serialVersionUID = 1L;
}
