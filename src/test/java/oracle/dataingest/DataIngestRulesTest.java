/*
 * Checks how ValidationTokenParser sorts WHERE clauses over two listed columns into no issue,
 * injection or syntax issues. It also checks how ParameterSecurityCheck applies its empty and
 * byte-length rules per parameter type, and that Column.compare matches a null precision and scale
 * to 0. filter and check build a fresh object per call, so the tests share nothing.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.dataingest.metadata.model.Column;
import oracle.dataingest.parser.ValidationTokenParser;
import oracle.dataingest.parser.ValidationTokenParser.ValidationResult;
import oracle.dataingest.security.ParameterSecurityCheck;

/**
 * The data copy's checks of what a user hands it: the source filter (a WHERE clause over the
 * table's columns) and the length rules of its parameters.
 */
class DataIngestRulesTest {

    static ValidationResult filter(String whereClause) {
        // The columns are listed quoted and in upper case, yet the clauses below use them bare
        // and, for amount, in lower case.
        return new ValidationTokenParser(whereClause, List.of("\"AMOUNT\"", "\"REGION\"")).validate();
    }

    @Test
    void filterAcceptsConditionsOnTheColumns() {
        // The 13 tokens are ( AMOUNT > 10.5 or amount < -1E-3 ) and REGION = 'it''s', so the
        // signed exponent number and the literal with its doubled quote each count as one.
        ValidationResult ok = filter("(AMOUNT > 10.5 or amount < -1E-3) and REGION = 'it''s'");
        assertEquals(ValidationTokenParser.NO_ISSUES, ok.getResult(), ok.getInjectionResultText());
        assertEquals(13, ok.getTokenCount());
    }

    @Test
    void filterRefusesInjectionAndBrokenSyntax() {
        ValidationResult semicolon = filter("AMOUNT > 1; drop table SALES");
        assertEquals(ValidationTokenParser.SQL_INJECTION_ISSUE, semicolon.getResult());
        assertEquals(";", semicolon.getInvalidToken().getValue());
        ValidationResult dml = filter("REGION in (delete)");
        assertEquals(ValidationTokenParser.SQL_INJECTION_ISSUE, dml.getResult());
        assertEquals("delete", dml.getInvalidToken().getValue());
        // A column outside the list, an unclosed literal and an unpaired parenthesis are syntax
        // issues, not injection.
        assertEquals(ValidationTokenParser.SYNTAX_VALIDATION_ISSUE, filter("OTHER = 1").getResult());
        assertEquals(ValidationTokenParser.SYNTAX_VALIDATION_ISSUE, filter("REGION = 'North").getResult());
        assertEquals(ValidationTokenParser.SYNTAX_VALIDATION_ISSUE, filter("(AMOUNT > 1").getResult());
        assertEquals(ValidationTokenParser.SYNTAX_VALIDATION_ISSUE, filter("AMOUNT > 1)").getResult());
    }

    static boolean check(String value, String type, boolean emptyAllowed) {
        return new ParameterSecurityCheck(value, type, emptyAllowed, "ERR", null).checkParameter();
    }

    @Test
    void parameterLengthsAreCountedInBytes() {
        // A quoted name of 128 characters passes as a table; one more character fails as a schema.
        String name128 = "\"" + "T".repeat(128) + "\"";
        assertTrue(check(name128, ParameterSecurityCheck.TABLE_TYPE, false));
        assertFalse(check(name128 + "X", ParameterSecurityCheck.SCHEMA_TYPE, false));
        // The table type refuses an empty name even when emptyAllowed is true, and a null database
        // link passes even when it is false. With no type, emptyAllowed alone decides.
        assertFalse(check("", ParameterSecurityCheck.TABLE_TYPE, true));
        assertTrue(check(null, ParameterSecurityCheck.DATABASE_LINK_TYPE, false));
        assertTrue(check("", null, true));
        assertFalse(check("", null, false));
        // 8192 one-byte characters pass; the 2731-character value below is under that count but
        // over it in bytes.
        assertTrue(check("a".repeat(8192), ParameterSecurityCheck.WHERE_CLAUSE_TYPE, false));
        // 2731 three-byte characters are 8193 bytes
        assertFalse(check("\u20ac".repeat(2731), null, false));
    }

    @Test
    void aNumberColumnWithoutPrecisionOrScaleIsMatchedAsTheColumnReaderGivesIt() {
        // the column reader gives 0 for a precision or scale that the dictionary leaves null
        Column undeclared = new Column("N", "NUMBER", 22, 0, null, null, "B", 1, true, false, 0);
        Column read = new Column("N", "NUMBER", 22, 0, 0, 0, "B", 1, true, false, 0);
        // compare gives 0 in both orders, so null and 0 match whichever column comes first.
        assertEquals(0, undeclared.compare(undeclared, read));
        assertEquals(0, read.compare(read, undeclared));
    }
}
