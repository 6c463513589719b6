/*
 * Keeps the Throwable passed to the constructor but does not retain the extension object.
 */
package oracle.dbtools.sun.security.x509;

class UnparseableExtension {
    private String name = "";
    private Throwable why;

    public UnparseableExtension(Object ext, Throwable why) {
        this.why = why;
    }

    public String toString() {
        return "";
    }
}
