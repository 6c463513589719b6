/*
 * Checks the PL/SQL gateway's static rules without a server or database. It covers which procedure
 * names ModApex excludes, which request paths PLSQLRequests accepts, how a call block is built
 * from parameter names, and which argument types count as arrays.
 */
package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.plsql.PLSQLRequests;

/**
 * The gateway's name validation and the forms in which it passes parameters to a procedure.
 */
class PLSQLGatewayRulesTest {

    @Test
    void namesOfTheDatabaseAndTheToolkitAreRefusedOthersPass() {
        // Refused names include a schema prefix such as sys or ctxsys in any letter case, and
        // toolkit packages whether or not an owner precedes them; allowed names only contain such
        // text, as in system_report or my_dbms_pkg.
        for (String refused : new String[] { "sys.anything", "SYS.Proc", "hr.dbms_output.put_line", "utl_http.request",
                "htp.p", "hr.owa_util.showsource", "OWA.init_cgi_env", "wpg_docload.download_file", "ctxsys.p" }) {
            assertTrue(ModApex.isExcluded(refused), refused);
        }
        for (String allowed : new String[] { "hr.proc", "hr.pkg.proc", "proc", "system_report", "hr.my_dbms_pkg.p", "owner.show" }) {
            assertFalse(ModApex.isExcluded(allowed), allowed);
        }
        // Two or three dotted parts, an optional leading "!" and the bare root match; four parts,
        // a leading digit, a semicolon, an inner slash or a trailing slash do not.
        assertTrue(PLSQLRequests.matches("/hr.pkg.proc") && PLSQLRequests.matches("/!hr.proc") && PLSQLRequests.matches("/"));
        assertFalse(PLSQLRequests.matches("/hr.a.b.c") || PLSQLRequests.matches("/1proc") || PLSQLRequests.matches("/a;b")
                || PLSQLRequests.matches("/a/b") || PLSQLRequests.matches("/proc/"));
    }

    @Test
    void parametersAreNamedArgumentsAndTablesTakeEveryValue() {
        // Each parameter becomes a named bind "NAME => ?" in list order, and an empty list still
        // yields empty parentheses.
        assertEquals("begin\n hr.proc(A => ?, B => ?);\nend;", ModApex.procedureCall("hr.proc", List.of("A", "B")));
        assertEquals("begin\n hr.proc();\nend;", ModApex.procedureCall("hr.proc", List.of()));
        // Only the two table type names count as arrays, and an argument with no TYPE_NAME at all
        // gives false.
        assertTrue(ModApex.isArray(new Argument(Map.of("TYPE_NAME", "PL/SQL TABLE"))));
        assertTrue(ModApex.isArray(new Argument(Map.of("TYPE_NAME", "ASSOCIATIVE ARRAY"))));
        assertFalse(ModApex.isArray(new Argument(Map.of("TYPE_NAME", "VARCHAR2"))));
        assertFalse(ModApex.isArray(new Argument(Map.of())));
    }
}
