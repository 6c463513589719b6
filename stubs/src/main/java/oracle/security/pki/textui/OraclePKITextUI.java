/*
 * Stand-in for the maker's PKI tool (orapki), which manages wallets, certificates and
 * certificate revocation lists. That tool is not part of this build: this stand-in only says so,
 * naming the arguments it was given, and leaves every wallet untouched.
 */
package oracle.security.pki.textui;

public class OraclePKITextUI {

    public static void main(String[] args) {
        // Returns without error, although nothing was done.
        System.err.println("orapki: the PKI wallet tool is not available in this build; nothing was done"
                + (args.length == 0 ? "." : " for: " + String.join(" ", args)));
    }
}
