/*
 * Stand-in for the maker's secret store tool (mkstore), which manages the secrets held in a
 * wallet. That tool is not part of this build: this stand-in only says so, naming the arguments
 * it was given, and leaves every wallet untouched.
 */
package oracle.security.pki;

public class OracleSecretStoreTextUI {

    public static void main(String[] args) {
        // Returns without error, although nothing was done.
        System.err.println("mkstore: the secret store wallet tool is not available in this build; nothing was done"
                + (args.length == 0 ? "." : " for: " + String.join(" ", args)));
    }
}
