/*
 * Offers one static call that always throws UnsupportedOperationException.
 */
package oracle.dbtools.fs;

public class Unimplemented {

    public static void unimplemented() {
        throw new UnsupportedOperationException();
    }
}
