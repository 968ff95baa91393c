/*
 * Rewrites one SQL string into a form where literal constants become numbered :%qpar(n)
 * placeholders. Each replaced value is collected with a type code in parameters, and a type/format
 * pair per value goes into paraminfo. parse tokenizes the string and lets parseCall handle
 * call-escape shapes; otherwise it picks a statement type from the first token, makes one pass
 * that marks which tokens become parameters, and a second pass that writes text into
 * StaticStringBuffer. All state is static, so setDelimId and setAddRowID apply to later parses and
 * the results are read through the getters after parse returns.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser2.CacheSqlPreParserConstants;
import com.selberix.jdbc.preparser2.CacheSqlPreparserTokenList;
import com.selberix.jdbc.preparser2.ParseException;
import com.selberix.jdbc.preparser2.StatementTypes;
import com.selberix.jdbc.preparser2.StaticStringBuffer;
import com.selberix.jdbc.preparser2.Token;
import com.selberix.jdbc.preparser2.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PreparserA implements StatementTypes, CacheSqlPreParserConstants {
    /**
     * Placeholder numbers 0 to 20 come from this table; appendQParamToOut formats larger counts
     * with String.valueOf.
     */
    private static final String intValue[] = {"0","1","2","3","4","5",
            "6","7","8","9","10","11","12","13","14","15","16","17","18",
            "19","20"};
    
    /**
     * When true, QUOTED_IDENTIFIER tokens are not constants and stay plain text; the setting holds
     * for every later parse.
     */
    private static boolean delimId = false;
    /**
     * Any non-zero value writes "%ID ," after each kind 23 token, and the value 2 also writes
     * "%IDADDED " after each kind 56 token.
     */
    private static int addRowID = 0;
    
    // result
    private static int statementType;
    private static String optionName;
    private static String optionValue;
    private static boolean parsed;

    // temp stuff
    private static ArrayList parameters;
    /**
     * parse puts two entries here per emitted parameter, its type code and then its format; the
     * list is reused and cleared at the start of each parse.
     */
    private static SysList paraminfo;
    private static int paramCount = 0;
    
    private static boolean orderEncountered = false;
    
/**
 * Accepts tokens that begin, after an optional kind 91, with kind 18 (type 5) or with kind 60 then
 * 73 (type 6, where the leading 60 becomes a '?' parameter and an optional 18 is skipped). It
 * copies tokens up to the first 89 or 92 with no spaces, then walks the arguments and adds
 * parameters without writing them. Every false return happens before anything is recorded. Trace
 * for kinds 18, name, 89, 60, 71, constant, 90: type 5, output name, parameters '?' then 'c'.
 */
public static boolean parseCall(ArrayList tokens, boolean trace) {
    Token t;
    ListIterator tokenIter = tokens.listIterator();
    t = (Token) tokenIter.next();
    if (t.kind == 91) {
		t = (Token) tokenIter.next();
    }
    if (t.kind == 18) {
        statementType = 5;
        t = (Token) tokenIter.next();
    } else {
        if (t.kind == 60) {
            Token precol = t;
            if (tokenIter.hasNext()) {
                t = (Token) tokenIter.next();
            } else {
                return false;
            }
            if (t.kind != 73) {
				return false;
			}
            t = (Token) tokenIter.next();
            if (t.kind == 18) {
				t = (Token) tokenIter.next();
            } 
            statementType = 6;
            addParam('?',getValue(precol));
        } else {
            return false;
        }
    }
    while (t.kind != 89 && t.kind != 92) {
        outNoSpace(t);
		if (tokenIter.hasNext()) {
			t = (Token) tokenIter.next();
        } else {
			break;
        }
    }
    if (tokenIter.hasNext()) {
        t = (Token) tokenIter.next();
    }
    while (true) {
        // A kind 90 ends the call; if the token before it is 71 or 89, the last argument is empty
        // and adds a 'd' parameter, so both 89 90 and 71 90 add one.
        if (t.kind == 90) {
            ListIterator tokenIIter = tokens.listIterator(tokenIter.nextIndex()-1);
            if (tokenIIter.hasPrevious()) {
                t = (Token) tokenIIter.previous();
                if (t.kind == 71 || t.kind == 89) {
					addParam('d',"");
                }
            }
            return true;
        }
		if (tokenIter.hasNext()) {
            // A 71 at this point does not follow an argument, because argument ends consume their
            // own 71 below, so it marks an empty argument.
            if (t.kind == 71) {
				addParam('d',"");
                t = (Token) tokenIter.next();
            } else {
				if (t.kind == 60) {
					addParam('?',"?");
				} else if (isConstant(t.kind)){
                    // A constant preceded by kind 62 is stored as Util.negate of its value;
                    // otherwise its value is stored as is.
                    ListIterator tokenIIter = tokens.listIterator(tokenIter.nextIndex()-1);
                    if (tokenIIter.hasPrevious()) {
                        if (((Token)tokenIIter.previous()).kind == 62) {
                            addParam('c',Util.negate(getValue(t)));
                        } else {
                            addParam('c',getValue(t));
                        }
                    }
                    
                }
                if (tokenIter.hasNext()) {
                    t = (Token) tokenIter.next();
                }
                // Consumes one 71 separator after an argument so the next turn starts on the next
                // argument.
                if (t.kind == 71 && tokenIter.hasNext()) {
                    t = (Token) tokenIter.next();
                }
            }
		} else {
			break;
        }
    }
    return true;
}

/**
 * Resets output, type, count and paraminfo but not parameters, which only initResult or
 * getParameters clear, so new values append to any list still held.
 */
public static void parse(String sql, boolean trace) throws SQLException {
    Token t;
    StaticStringBuffer.clear();
    parsed = true;
    statementType = 0;
    paramCount = 0;
    if (paraminfo == null)
        paraminfo = new SysList();
    else
        paraminfo.clearList();
    ArrayList tokens = CacheSqlPreparserTokenList.createList(sql);
    // With trace set, prints three lines for the tokens: their text, their kind numbers and their
    // tokenImage names.
    if (trace) {
		for(Iterator iter = tokens.iterator(); iter.hasNext();) {
			t = (Token)iter.next();
			System.out.print(t.toString() + " ");
		}
    }
    if (trace) {
		System.out.println();
    }
    if (trace) {
		for(Iterator iter = tokens.iterator(); iter.hasNext();) {
			t = (Token)iter.next();
			System.out.print(t.kind + " ");
		}
    }
    if (trace) {
		System.out.println();
    }
    if (trace) {
		for(Iterator iter = tokens.iterator(); iter.hasNext();) {
			t = (Token)iter.next();
			System.out.print(tokenImage[t.kind] + " ");
		}
    }
    if (trace) {
		System.out.println();
    }
    ListIterator tokenIter;
    // Under two tokens the string is copied unchanged and statementType stays 0.
    if (tokens.size() < 2) {
        if (trace) {
			System.out.print("size < 2;  no preparsing is needed");
        }
        if (trace) {
			System.out.println();
        }
        out(sql);
		return;
    }
    if (parseCall(tokens,trace)) {
		return;
    }
    tokenIter = tokens.listIterator();
    t = (Token) tokenIter.next();
    // A leading 91 that parseCall rejected fails with SQLState 37000 and vendor code 37000.
    if (t.kind == 91) {
		throw new SQLException("'{' encountered at the beginning of the statement","37000",37000);
    }
    if (  t.kind == 31 
            || t.kind == 22 
            || t.kind == 32 
            || t.kind == 53 
            || t.kind == 54
            || t.kind == 52 ) {
		statementType = 10;
        if (trace) {
			System.out.print("DDL_OTHER;  no preparsing is needed");
        }
        if (trace) {
			System.out.println();
        }
        out(sql);
		return;
    }
    if (  t.kind == 21
            || t.kind == 19) {
		statementType = 9;
        if (trace) {
			System.out.print("DDL_ALTER_DROP;  no preparsing is needed");
        }
        if (trace) {
			System.out.println();
        }
        out(sql);
		return;
    }
    // Only five-token statements are examined: 17 30 39 40 followed by 41 or 42 gives 13 or 14,
    // and 17 30 51 40 followed by 41 or 42 gives 12 or 11. Any other shape gives 10, and nothing
    // is written to the output.
    if (t.kind == 17) {
        if (tokens.size() == 5) {
            tokenIter = tokens.listIterator();
            t = (Token) tokenIter.next();
            t = (Token) tokenIter.next();
            if (t.kind == 30) {
                t = (Token) tokenIter.next();
                if (t.kind == 39) {
                    t = (Token) tokenIter.next();
                    if (t.kind == 40) {
                        t = (Token) tokenIter.next();
                        if (t.kind == 41) {
                            statementType = 13;
                        } else if (t.kind == 42) {
                            statementType = 14;
                        }
                    }
                }
            }
        }
        if (tokens.size() == 5) {
            tokenIter = tokens.listIterator();
            t = (Token) tokenIter.next();
            t = (Token) tokenIter.next();
            if (t.kind == 30) {
                t = (Token) tokenIter.next();
                if (t.kind == 51) {
                    t = (Token) tokenIter.next();
                    if (t.kind == 40) {
                        t = (Token) tokenIter.next();
                        if (t.kind == 41) {
                            statementType = 12;
                        } else if (t.kind == 42) {
                            statementType = 11;
                        }
                    }
                }
            }
        }
        if (statementType == 0) {
			statementType = 10;
        }
		return;
    }

    int firstSelectTokenIndex=0;
    // 23 gives 1, 24 and 25 give 2, 26 gives 4, and 18 gives 5; any other first token leaves 0 but
    // still goes through both passes.
    if (t.kind == 23) {
		statementType = 1;
    } else if (t.kind == 24) {
        statementType = 2;
    } else if (t.kind == 25) {
        statementType = 2;
    } else if (t.kind == 26) {
        statementType = 4;
    } else if (t.kind == 18) {
        statementType = 5;
    } else if (t.kind == 91) {
        tokenIter = tokens.listIterator();
        t = (Token) tokenIter.next();
        t = (Token) tokenIter.next();
        if (t.kind == 18) {
            statementType = 5;
        }
    }
    
    boolean selectFound=false;
    if (statementType==1){
    	selectFound=true;
    }
    int countSelect = 0;
    int countParen = 0;
    // First pass: sets isParam and paramType without writing anything. Constants that sit in the
    // shapes recognised below stay unmarked and are later written as text.
    tokenIter = tokens.listIterator();
    while (tokenIter.hasNext()) {
        t = (Token) tokenIter.next();
        if (t.kind == 60) {
            countSelect++;
            t.isParam = true;
            t.paramType = '?';
            continue;
        }
        if (t.kind == 27) {
            continue;
        }
        // The first kind 56 ends marking, so every token after it, including kind 60, is written
        // as text.
        if (t.kind == 56) {
            break;
        }
        if (t.kind == 109 || !isConstant(t.kind) && t.kind != 20) {
            continue;
        }
        // ahead reads forward while tokenIter stays put, and when a shape matches, tokenIter jumps
        // past every token the shape covered.
        if (tokenIter.hasNext()) {
            // look ahead without moving tokenIter
            ListIterator ahead = tokens.listIterator(tokenIter.nextIndex());
            Token nextToken = (Token) ahead.next();
            // For the shape 15 82 followed by 20 or a constant, t and those three tokens are
            // skipped; if nothing follows them, marking ends.
            if (nextToken.kind == 15 && ahead.hasNext()) {
                nextToken = (Token) ahead.next();
                if (nextToken.kind == 82 && ahead.hasNext()) {
                    nextToken = (Token) ahead.next();
                    if (nextToken.kind == 20 || isConstant(nextToken.kind)) {
                        if (!ahead.hasNext()) {
                            break;
                        }
                        tokenIter = tokens.listIterator(ahead.nextIndex());
                        continue;
                    }
                }
            }
            // operator between constants: skip to the second constant
            if (isOp(nextToken.kind)
                    && (nextToken.kind == 78 || nextToken.kind == 93 || nextToken.kind == 76
                    || nextToken.kind == 57 || nextToken.kind == 58 || nextToken.kind == 73)
                    && ahead.hasNext()) {
                nextToken = (Token) ahead.next();
                if (nextToken.kind == 20 || isConstant(nextToken.kind)) {
                    if (!ahead.hasNext()) {
                        break;
                    }
                    tokenIter = tokens.listIterator(ahead.nextIndex());
                    continue;
                }
            }
            // List shapes stay unmarked: t 13 89, or t 82, any token, a non-13 token, 89, followed
            // only by 71s and constants up to a 90. Marking resumes after the 90, and a list that
            // reaches the end ends marking.
            if (nextToken.kind == 82 || nextToken.kind == 13) {
                ListIterator inList = tokens.listIterator(ahead.nextIndex());
                boolean pass=true;
                if (nextToken.kind == 82) {
                    inList.next();
                    if (inList.hasNext()) {
                        if (((Token) inList.next()).kind == 13) {
							pass=false;
                        }
                    } else {
						pass=false;
                    }
                }
                if (pass && inList.hasNext()){
                    if (((Token) inList.next()).kind != 89){
						pass=false;
                    }
                }
                while(pass && inList.hasNext()) {
                    Token listToken = (Token) inList.next();
					if (listToken.kind == 90){
						break;
                    } else if (listToken.kind != 71 && !isConstant(listToken.kind)){
						pass=false;
						break;
                    }
                }
                if (pass){
                    if (inList.hasNext()){
                        tokenIter = tokens.listIterator(inList.nextIndex());
                        continue;
                    } else {
                        break;
                    }
                }
            }
            // When the token ahead is 90, the tokens before t are read backwards, skipping one 62,
            // to check whether t sits alone between 89 and 90.
            if (nextToken.kind == 90) {
                ListIterator behind = tokens.listIterator(tokenIter.nextIndex()-1);
                if (behind.hasPrevious()) {
                    Token y;
                    y = (Token) behind.previous();
                    if (y.kind == 62 && behind.hasPrevious()) {
						y = (Token) behind.previous();	
                    }
                    if (y.kind == 89) {
						if (behind.hasPrevious()) {
							y = (Token) behind.previous();
                        }
                        // If the 89 is preceded by one of these kinds, t stays text and marking
                        // resumes after the 90.
                        if (y.kind == 44 || y.kind == 23 || y.kind == 35 || y.kind == 28
                                || y.kind == 43 || y.kind == 81 || y.kind == 80
                                || y.kind == 82 || y.kind == 45 || y.kind == 50
                                || y.kind == 46 || y.kind == 47 || y.kind == 49) {
                            tokenIter = tokens.listIterator(ahead.nextIndex());
                            continue;
                        }
                        // Otherwise, if the token before the 89 is not 36, 37 or IDENTIFIER and
                        // something follows the 90, t still stays text. A following kind 78, 93,
                        // 76, 57, 58 or 73 plus a constant is skipped as well.
                        if (y.kind != 36 && y.kind != 37
                                && (y.kind != IDENTIFIER || delimId && y.kind != QUOTED_IDENTIFIER && y.kind != IDENTIFIER)
                                && ahead.hasNext()) {
                            ListIterator afterIter = tokens.listIterator(ahead.nextIndex());
                            Token afterToken = (Token) afterIter.next();
                            if (afterToken.kind != 78 && afterToken.kind != 93 && afterToken.kind != 76
                                    && afterToken.kind != 57 && afterToken.kind != 58 && afterToken.kind != 73
                                    || !afterIter.hasNext() || !isConstant(((Token) afterIter.next()).kind)) {
                                tokenIter = tokens.listIterator(ahead.nextIndex());
                                continue;
                            }
                            tokenIter = tokens.listIterator(afterIter.nextIndex());
                            continue;
                        }
                    }
                }
            }
            // (char) 99 is 'c', so every constant marked here gets type 'c'. The format for
            // STRING_LITERAL, 102, STRING_LITERAL_WITH_QUOTES and QUOTED_IDENTIFIER depends on the
            // token length: under 32 is 1, under 128 is 2, under 512 is 3, otherwise 4. A
            // 40-character token gets 2.
            if (t.kind != 20) {
                int guess = 99;
                ListIterator xx = tokens.listIterator(tokenIter.nextIndex() - 2);
                ListIterator yy = tokens.listIterator(tokenIter.nextIndex());
                if (t.kind == STRING_LITERAL || t.kind == 102 || 
                        t.kind == STRING_LITERAL_WITH_QUOTES || t.kind == QUOTED_IDENTIFIER) {
                    if (t.getLength() < 32) {
                        t.format = 1;
                    } else if (t.getLength() < 128) {
                        t.format = 2;
                    } else if (t.getLength() < 512) {
                        t.format = 3;
                    } else {
                        t.format = 4;
                    }
                }
                // Integer and decimal literals get formats 10 and 11; other constants keep the
                // format their Token already has.
                if (t.kind == INTEGER_LITERAL) {
                    t.format = 10;
                }
                if (t.kind == DECIMAL_LITERAL) {
                    t.format = 11;
                }
                
                t.isParam = true;
                t.paramType = (char) guess;
                continue;
            }
            // The token before t is read here: kind 20 is marked 'c' unless that token is 15 or
            // 82.
            Token y = (Token) tokens.listIterator(tokenIter.nextIndex() - 2).next();
            if (y.kind != 15 && y.kind != 82) {
                t.isParam = true;
                t.paramType = 'c';
            }
            continue;
        }
        // Reached only for the last token: a final constant or 20 is marked 'c' under the same
        // 15/82 rule, and a constant here gets no format from the rules above.
        Token y = (Token) tokens.listIterator(tokenIter.nextIndex() - 2).next();
        if (y.kind != 15 && y.kind != 82) {
            t.isParam = true;
            t.paramType = 'c';
        }
    }
        tokenIter = tokens.listIterator();
        while (tokenIter.hasNext()) {
            t = (Token) tokenIter.next();
            // A 62 that follows a 71 or 89 and precedes a 'c' token folds into that constant: the
            // 62 is not written, the stored value is negated, and the constant is consumed so the
            // loop skips it.
            if (t.kind == 62) {
                if (tokenIter.hasNext()) {
                    Token t2 = (Token) tokens.listIterator(tokenIter.nextIndex()).next();
                    if (t2.isParam && t2.paramType == 'c') {
                        if (tokenIter.hasPrevious()) { 
                            Token t3 = (Token) tokens.listIterator(tokenIter.previousIndex()).previous();
                            if (t3.kind == 71 || t3.kind == 89 ) {
                                Token  y = (Token) tokenIter.next();
                                addParam('c',Util.negate(getValue(y)));
                                appendQParamToOut();
                                paraminfo.set(y.paramType);
                                paraminfo.set(y.format);
                                continue;
                            }
                            
                        }
                    }
                }
            }
            // Example: the first marked token makes paramCount 1 and appends " :%qpar(1)", then
            // paraminfo gets its type and format.
            if (t.isParam) {
                addQParam(t.paramType, t);
                paraminfo.set(t.paramType);
                paraminfo.set(t.format);
            } else if (t.kind == UNMATCHED_SINGLE_QUOTE) {
                throw new SQLException("unmatched single quote in position "+t.beginColumn);
            } else 
                if (t.kind == UNMATCHED_DOUBLE_QUOTE) {
                throw new SQLException("unmatched double quote in position "+t.beginColumn);
            } else {
                out(t);
                if (t.kind == 23) {
					appendRowId();
                }
                if (t.kind == 56) {
					appendIdAdded();
                }
            }
        }
}

   public static void main(String[] s) {
}

/**
 * paraminfo and parsed are left unchanged.
 */
public static void initResult() {
    StaticStringBuffer.clear();
    optionName=null;
    optionValue=null;
    statementType=0;
    parameters=null;
    paramCount=0;
    orderEncountered = false;
}

public static SysList getParamInfo() {
    return paraminfo;
}

public static void setDelimId(boolean delimIdIn) {
delimId = delimIdIn;
}

public static void setAddRowID(int addRowIDIn) {
addRowID = addRowIDIn;
}


public static int getStatementType() {
return statementType;
}

public static String getOptionName() {
return optionName;
}

public static String getOptionValue() {
return optionValue;
}

public static int getParamCount() {
    // Reports the size of the held list, which can differ from paramCount because parse resets the
    // count but not the list.
    if (parameters == null) {
		return 0 ;
    } else {
		return parameters.size();
    }
}

public static List getParameters() {
// Hands the list to the caller and clears the field, so the next addParam starts a new list.
ArrayList tmp = parameters;
parameters = null;
return tmp;
}

public static boolean isParsed() {
return parsed;
}

public static String getOutput() {
return StaticStringBuffer.getString();
}

private static void out(String s) {
if (!StaticStringBuffer.isEmpty()) {
    StaticStringBuffer.append(' ');
}
StaticStringBuffer.append(s);
}

private static void out(Token t) {
if (!StaticStringBuffer.isEmpty()) {
    StaticStringBuffer.append(' ');
}
StaticStringBuffer.append(t);
}

private static void outNoSpace(Token t) {
StaticStringBuffer.append(t);
}

private static void stop() throws StopException {
throw new StopException();
}


public static class StopException extends ParseException {
}

private static void addParam(char paramType, Object object) {
if (parameters == null) {
		parameters = new ArrayList();
}
parameters.add(new Parameter(paramType, object));
paramCount++;
}

private static void addQParam(char paramType, Token t) {
addParam(paramType,getValue(t));
appendQParamToOut();
}

private static void appendQParamToOut() {
    StaticStringBuffer.append(" :%qpar(");
    if (paramCount< intValue.length) {
        StaticStringBuffer.append(intValue[paramCount]);
    } else {
        StaticStringBuffer.append(String.valueOf(paramCount));
    }
    StaticStringBuffer.append(')');
}

private static Object getValue(Token t) {
    if (t == null) {
		return null;
    }
    switch (t.kind) {
	case 20:
		return null;
	case 60:
		return "?";
	case STRING_LITERAL:
	case QUOTED_IDENTIFIER:
		return t.toStringUnQuoted();
	case STRING_LITERAL_WITH_QUOTES:
		return replaceDoubleQuotes(t.toStringUnQuoted());
	case INTEGER_LITERAL:
                String num =  t.toString();
                // Over 11 characters the digits stay a String; otherwise a leading '+' is dropped
                // and Integer.valueOf is tried. For example, "+42" gives Integer 42, while
                // "3000000000" is out of int range and comes back as that String.
                if(num.length() > 11) {
                    return num;
                } else {
                    try {
                        if( num.charAt(0) == '+' ) {
                            num = num.substring(1);
                        }
                        return Integer.valueOf(num);
                    } catch (NumberFormatException ne) {
                        return num;
                    }
                }
	case DECIMAL_LITERAL:
		return t.toCanonizedFloatingPointString();
	case DATE_ESCAPE:
	case 107:
	case 108:
		return t.getTDSValue();
	default:
		return t.toString(); 
    }
}

/**
 * Drops the first quote of each adjacent pair of single quotes, so it''s becomes it's.
 */
private static String replaceDoubleQuotes(String value) {
    StringBuffer result = new StringBuffer(value.length());
    for(int i = 0; i < value.length(); i++) {
        char c = value.charAt(i);
        if (c == '\'' && value.charAt(i + 1) == '\'') {
            i++;
        }
        result.append(c);
    }
    return result.toString();
}

private static void addCParam(Token t) {
    // Writes t as text when orderEncountered is set; otherwise t becomes a 'c' parameter with a
    // placeholder.
    if (orderEncountered) {
		out(t);
    } else {
        addQParam('c', t);
    }
}

private static void appendRowId() {
    if (addRowID != 0 ) {
		out("%ID ,");
    }
}

private static void appendIdAdded() {
    if (addRowID == 2 ) {
		out("%IDADDED ");
    }
}

public static boolean isOp(int kind) {
    switch (kind) {
	case 40:
	case 57:
	case 58:
	case 61:
	case 62:
	case 63:
	case 64:
	case 65:
	case 76:
	case 77:
	case 78:
	case 79:
	case 80:
	case 81:
	case 82:
	case 83:
	case 84:
	case 85:
	case 86:
	case 87:
	case 88:
	case 93:
		return true;
	default          :
		return false;
    }
}

/**
 * With delimId set, QUOTED_IDENTIFIER is not a constant.
 */
public static boolean isConstant(int kind) {
        if (delimId && kind == QUOTED_IDENTIFIER) {
            return false;
        }
	switch (kind) {
	case STRING_LITERAL:
	case STRING_LITERAL_WITH_QUOTES:
	case INTEGER_LITERAL:
	case 98:
	case DECIMAL_LITERAL:
	case FLOAT_LITERAL:
	case 101:
	case 102:
	case 103:
	case 105:
	case DATE_ESCAPE:
	case 107:
	case 108:
	case QUOTED_IDENTIFIER:
		return true;
	default    : return false;
	}
}

/**
 * With delimId set, the token is plain text; otherwise addCParam decides.
 */
private static void ProcessDoubleQuotedString(Token t) {
    if ( delimId) {
		out(t);
    } else {
		addCParam(t);
    }
}
}
