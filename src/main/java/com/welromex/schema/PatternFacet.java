/*
 * Checks string values against one or more regular expressions written in XML Schema syntax. Each
 * pattern text is converted to Java syntax by translate, compiled by compile, and kept as a
 * branch. setValue starts the branch list afresh, while addBranch appends to it and joins the
 * texts with '|' in value. testAtomicValue accepts a value when any branch matches its whole
 * string.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AtomicValue;

/**
 * An xs:pattern facet. The mergeable patterns of one type are combined into one facet whose
 * branches are alternatives: a value matches if it matches any branch.
 */

public class PatternFacet extends Facet {

    /**
     * Holds the pattern text as given. After addBranch it is the texts joined by '|', so it reads
     * as one XSD alternation.
     */
    private String value;
    private List branches = new ArrayList(2);    // compiled java.util.regex.Pattern objects
    /**
     * SchemaModelLoader sets this to true for patterns read from a serialized model; nothing in
     * this class reads it.
     */
    private boolean doNotMerge = false;

    public PatternFacet(SchemaAwareConfiguration config) {
    }

    public String getName() {
        return PATTERN;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) throws SchemaException {
        // Earlier branches are replaced, so calling setValue twice does not accumulate
        // alternatives.
        branches.clear();
        branches.add(compile(value));
        this.value = value;
    }

    /**
     * Add another pattern as an alternative branch
     */

    public void addBranch(String pattern) throws SchemaException {
        branches.add(compile(pattern));
        value = value + "|" + pattern;
    }

    public boolean isDoNotMerge() {
        return doNotMerge;
    }

    public void setDoNotMerge(boolean doNotMerge) {
        this.doNotMerge = doNotMerge;
    }

    public boolean testAtomicValue(AtomicValue value) {
        String s = value.getStringValue();
        // Any matching branch accepts the value. With no branches the loop is skipped and the
        // value is rejected. matches() requires the whole string to match, which gives the
        // implicit anchoring of XSD patterns.
        for (int i = 0; i < branches.size(); i++) {
            if (((Pattern)branches.get(i)).matcher(s).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern compile(String xsdRegex) throws SchemaException {
        try {
            return Pattern.compile(translate(xsdRegex));
        } catch (PatternSyntaxException e) {
            // The message carries the XSD text rather than the translated one, together with the
            // syntax description from Java.
            throw new SchemaException("Invalid regular expression " + xsdRegex + ": " + e.getDescription());
        }
    }

    /**
     * Translate an XML Schema regular expression to a Java one: the name-character escapes
     * and character class subtraction, and no anchors or reluctant quantifiers
     */

    static String translate(String re) throws SchemaException {
        StringBuffer sb = new StringBuffer(re.length() + 16);
        // Counts the nesting of square brackets; 0 means outside any character class.
        int depth = 0;
        for (int i = 0; i < re.length(); i++) {
            char c = re.charAt(i);
            // A backslash that is the last character fails this test and is copied unchanged by
            // the final branch.
            if (c == '\\' && i + 1 < re.length()) {
                char n = re.charAt(++i);
                String nameStart = ":A-Z_a-z\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD";
                String nameChar = nameStart + "\\-.0-9\\u00B7\\u0300-\\u036F\\u203F-\\u2040";
                switch (n) {
                    // Inside a class the ranges are spliced in bare, so they join the enclosing
                    // class. Outside a class they are wrapped in brackets to form a class of their
                    // own.
                    case 'i': sb.append(depth > 0 ? nameStart : "[" + nameStart + "]"); break;
                    case 'I': sb.append("[^" + nameStart + "]"); break;
                    case 'c': sb.append(depth > 0 ? nameChar : "[" + nameChar + "]"); break;
                    case 'C': sb.append("[^" + nameChar + "]"); break;
                    case 'd': sb.append("\\p{Nd}"); break;
                    case 'D': sb.append("\\P{Nd}"); break;
                    case 'p': case 'P': {
                        // Here i points at the p or P, so i + 2 skips it and the opening brace. If
                        // there is no closing brace, prop is empty and i stays where it is.
                        int close = re.indexOf('}', i);
                        String prop = (close < 0 ? "" : re.substring(i + 2, close));
                        // The XSD block form Is is rewritten to Java's In, so \p{IsBasicLatin}
                        // becomes \p{InBasicLatin}.
                        if (prop.startsWith("Is")) {
                            prop = "In" + prop.substring(2);
                        }
                        sb.append('\\').append(n).append('{').append(prop).append('}');
                        i = (close < 0 ? i : close);
                        break;
                    }
                    default: sb.append('\\').append(n);
                }
            } else if (c == '[') {
                depth++;
                sb.append(c);
            } else if (c == ']') {
                depth--;
                sb.append(c);
            } else if (c == '-' && depth > 0 && i + 1 < re.length() && re.charAt(i + 1) == '[') {
                sb.append("&&[^");
                i++;
                depth++;
            } else if ((c == '^' || c == '$') && depth == 0) {
                sb.append('\\').append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
