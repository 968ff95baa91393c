/*
 * Tests the static PreparserA. parse rewrites SQL, replacing literals with numbered :%qpar(n)
 * markers, and collects them as Parameters with a type letter and a value. Other accessors give
 * the statement type code and the parameter info, and parse raises SQLException on bad input.
 * getParameters hands the list over once, and PreparserA keeps its settings in static state, so
 * each test resets it afterwards.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import com.selberix.jdbc.preparser2.StatementTypes.Parameter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PreparserATest {

    /** Parses and returns "output | type:value,..." and takes the parameters. */
    private static String parse(String sql) throws SQLException {
        // The delimiter " | " separates the rewritten text from the parameters, shown as
        // type:value; text values are quoted and null shows as null.
        PreparserA.parse(sql, false);
        List params = PreparserA.getParameters();
        List<String> shown = new ArrayList<>();
        if (params != null) {
            for (Object o : params) {
                Parameter p = (Parameter) o;
                shown.add(p.type + ":" + (p.value instanceof String ? "\"" + p.value + "\"" : String.valueOf(p.value)));
            }
        }
        return PreparserA.getOutput() + " | " + String.join(",", shown);
    }

    /**
     * Settings changed by one test would otherwise leak into the next, since PreparserA is static.
     */
    @AfterEach
    void reset() {
        PreparserA.setAddRowID(0);
        PreparserA.setDelimId(false);
        PreparserA.initResult();
    }

    @Test
    void literalsBecomeNumberedParameters() throws SQLException {
        PreparserA.parse("select a from t where b = 5 and c = 'x'", false);
        assertEquals("select a from t where b = :%qpar(1) and c = :%qpar(2)", PreparserA.getOutput());
        // A plain select gives statement type 1.
        assertEquals(1, PreparserA.getStatementType());
        assertEquals(2, PreparserA.getParamCount());
        // Each parameter adds a type letter and a code to the info; the integer 5 gives code 10
        // here.
        SysList info = PreparserA.getParamInfo();
        assertEquals("c", info.getString());
        assertEquals(10, info.getLong());
        assertEquals("c", info.getString());
        List params = PreparserA.getParameters();
        assertEquals(Integer.valueOf(5), ((Parameter) params.get(0)).value);
        assertEquals("x", ((Parameter) params.get(1)).value);
        assertEquals('c', ((Parameter) params.get(1)).type);
        // Taking the parameters clears them, so a second call gives null and the count drops to 0.
        assertNull(PreparserA.getParameters());
        assertEquals(0, PreparserA.getParamCount());
    }

    @Test
    void literalRules() throws SQLException {
        // Inside an IN list the sign belongs to the literal (-5), but after = the minus stays in
        // the text and only 5 becomes the parameter.
        assertEquals("select a from t where b in ( :%qpar(1) , :%qpar(2) ) | c:-5,c:3", parse("select a from t where b in (-5, 3)"));
        assertEquals("select a from t where b = - :%qpar(1) | c:5", parse("select a from t where b = -5"));
        // The column number in ORDER BY is not turned into a parameter.
        assertEquals("select a from t where b = :%qpar(1) order by 2 | c:1", parse("select a from t where b = 1 order by 2"));
        assertEquals("select a from t where b is null and c is not null | ", parse("select a from t where b is null and c is not null"));
        // NULL after = becomes a null parameter, while IS NULL and IS NOT NULL stay as text.
        assertEquals("update t set a = :%qpar(1) | c:null", parse("update t set a = null"));
        // Literals compared only with other literals stay in the text; only the one compared with
        // column b is numbered.
        assertEquals("select a from t where 3 in ( 1 , 2 ) and b = :%qpar(1) | c:4", parse("select a from t where 3 in (1, 2) and b = 4"));
        assertEquals("select a from t where 1 < 2 and b = :%qpar(1) | c:3", parse("select a from t where 1 < 2 and b = 3"));
        PreparserA.parse("select a from t where b = '" + "x".repeat(38) + "' and c = 'y' and d = 1.5 and e = f", false);
        PreparserA.getParameters();
        SysList info = PreparserA.getParamInfo();
        // Info codes the test expects: 2 for the 38-character text, 1 for the short text, 11 for
        // 1.5; the column comparison e = f adds none.
        assertArrayEquals(new Object[] {"c", 2L, "c", 1L, "c", 11L},
                new Object[] {info.getObject(), info.getObject(), info.getObject(), info.getObject(), info.getObject(), info.getObject()});
        // COUNT(1) stays as written, while the function argument and the compared 0 become
        // parameters 1 and 2.
        assertEquals("select count ( 1 ) from t where f ( :%qpar(1) ) > :%qpar(2) | c:2,c:0", parse("select count(1) from t where f(2) > 0"));
        // A doubled single quote inside text is reduced to one in the value.
        assertEquals("insert into t values ( :%qpar(1) ) | c:\"it's\"", parse("insert into t values ('it''s')"));
        // A 12-digit integer and 007.50 are kept as text values, the latter normalized to 7.5.
        assertEquals("select a from t where b = :%qpar(1) and c = :%qpar(2) | c:\"123456789012\",c:\"7.5\"",
                parse("select a from t where b = 123456789012 and c = 007.50"));
        // A {d '...'} escape yields its date text, and an exponent number is kept as text.
        assertEquals("select a from t where d = :%qpar(1) and e = :%qpar(2) | c:\"2024-01-31\",c:\"1.5E3\"",
                parse("select a from t where d = {d '2024-01-31'} and e = 1.5E3"));
        // Both comment forms are dropped; a ? marker becomes a parameter of type ? with value "?".
        assertEquals("select x.a from s.t where b = ? | ?:\"?\"", parse("select x.a -- note\n from /* c */ s.t where b = ?").replace(" :%qpar(1)", " ?"));
        assertEquals("x", parse("x").split(" \\| ")[0]);
    }

    @Test
    void statementTypesAndErrors() throws SQLException {
        // Pairs of statement text and the type code parse is expected to give.
        String[][] types = {
            {"insert into t (a) values (1)", "2"}, {"update t set a = 1", "2"}, {"delete from t where a = 1", "4"},
            {"alter table t add b int", "9"}, {"drop table t", "9"}, {"create table t (a int)", "10"},
            {"set option autocommit to on", "13"}, {"SET OPTION AUTOCOMMIT TO OFF", "14"},
            {"set option readonly to on", "12"}, {"set option readonly to off", "11"}, {"set x = 1", "10"},
            {"with q as (select 1) select * from q", "0"},
        };
        for (String[] t : types) {
            PreparserA.parse(t[0], false);
            assertEquals(Integer.parseInt(t[1]), PreparserA.getStatementType(), t[0]);
            PreparserA.getParameters();
        }
        assertEquals("grant select on t to u | ", parse("grant select on t to u"));
        // For a {call} escape the output is only the procedure name; its literal and ? arguments
        // become parameters, and the statement type is 5.
        assertEquals("p | c:1,?:\"?\"", parse("{call p(1,?)}"));
        assertEquals(5, PreparserA.getStatementType());
        // With a return marker the type is 6; the empty last argument gives a d parameter with
        // empty text.
        assertEquals("Sample.Proc | ?:\"?\",c:-2,d:\"\"", parse("{? = call Sample.Proc(-2,)}"));
        assertEquals(6, PreparserA.getStatementType());
        // Braces around anything other than a call are rejected with SQLState 37000.
        SQLException e = assertThrows(SQLException.class, () -> PreparserA.parse("{select 1}", false));
        assertEquals("37000", e.getSQLState());
        e = assertThrows(SQLException.class, () -> PreparserA.parse("select a from t where b = 'x", false));
        // The position counts from 1: the opening quote is the 27th character.
        assertEquals("unmatched single quote in position 27", e.getMessage());
        e = assertThrows(SQLException.class, () -> PreparserA.parse("select \"a from t", false));
        assertEquals("unmatched double quote in position 8", e.getMessage());
    }

    @Test
    void rowIdAndDelimitedIds() throws SQLException {
        // By default a double-quoted word is taken as a text literal and becomes a parameter.
        assertEquals("select :%qpar(1) from t | c:\"a\"", parse("select \"a\" from t"));
        PreparserA.setDelimId(true);
        assertEquals("select \"a\" from t where b = :%qpar(1) | c:1", parse("select \"a\" from t where b = 1"));
        PreparserA.setAddRowID(1);
        // Mode 1 puts %ID before the select list; mode 2 also puts %IDADDED into ORDER BY.
        assertEquals("select %ID , a from t order by a | ", parse("select a from t order by a"));
        PreparserA.setAddRowID(2);
        assertEquals("select %ID , a from t order %IDADDED  by a | ", parse("select a from t order by a"));
    }
}
