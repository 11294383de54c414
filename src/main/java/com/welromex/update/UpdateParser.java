package com.welromex.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Query parser extended with the updating expressions and declarations. It tries the update
 * keywords before falling back to the superclass.
 */
public class UpdateParser extends QueryParser {

    boolean foundRevalidationDeclaration = false;
    int revalidationMode = Validation.SKIP;

    /**
     * Parse a revalidation declaration
     */

    protected void parseRevalidationDeclaration() throws XPathException {
        // The flag makes any second revalidation declaration in the same parse fail with XUST0003.
        if (foundRevalidationDeclaration) {
            grumble("declare revalidation appears more than once", "XUST0003");
        }
        foundRevalidationDeclaration = true;
        nextToken();
        expect(201);
        int mode;
        // Only the exact values "strict", "lax" and "skip" are recognised. If the grumble call
        // returns, SKIP is recorded.
        if ("strict".equals(t.currentTokenValue)) {
            mode = Validation.STRICT;
        } else if ("lax".equals(t.currentTokenValue)) {
            mode = Validation.LAX;
        } else if ("skip".equals(t.currentTokenValue)) {
            mode = Validation.SKIP;
        } else {
            grumble("revalidation mode must be 'strict', 'lax', or 'skip'");
            mode = Validation.SKIP;
        }
        ((QueryModule)env).setRevalidationMode(mode);
        nextToken();
    }

    /**
     * Parse an updating function declaration
     */

    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        parseFunctionDeclaration(true);
    }

    /**
     * Parse an ExprSingle. This overrides the default implementation by looking for an updating expression
     * if a keyword is found that might start one. Otherwise, it delegates to the superclass
     */

    protected Expression parseExprSingle() throws XPathException {
        // Tokens that can start an updating expression are routed to their own parsers; every
        // other token goes to the superclass.
        switch (t.currentToken) {
            case 219:
                return parseTransformExpression();
            case 90:
                return parseInsertExpression();
            case 91:
                return parseDeleteExpression();
            case 92:
                return parseReplaceNodeExpression();
            case 93:
                return parseReplaceValueExpression();
            case 94:
                return parseRenameExpression();
            default:
                return super.parseExprSingle();
        }
    }

    /**
     * Parse the "transform" (copy/modify/return) expression.
     *
     * @return an expression object representing the transform expression
     * @throws XPathException
     */
    private Expression parseTransformExpression() throws XPathException {
        int offset = t.currentTokenStartOffset;

        List clauseList = new ArrayList(4);
        // Each repetition of the leading token starts another group of copy clauses, all collected
        // into one list.
        while (t.currentToken == 219) {
            parseCopyClause(clauseList);
        }

        // Handle "modify"

        int modifyOffset = t.currentTokenStartOffset;
        expect(60);
        // The tokenizer state is reset before the modify expression is read, and again before the
        // return expression.
        t.setState(0);
        nextToken();

        Expression updateExp = parseExprSingle();
        updateExp = makeTracer(modifyOffset, updateExp, 2014, null);

        // Handle "return"

        int returnOffset = t.currentTokenStartOffset;
        expect(25);
        t.setState(0);
        nextToken();

        Expression returnExp = parseExprSingle();
        returnExp = makeTracer(returnOffset, returnExp, 2014, null);

        // Assemble the pieces
        int revalidation = ((QueryModule)env).getRevalidationMode();
        CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidation);
        Expression e = copyExp;
        List copyBindings = new ArrayList(clauseList.size());
        // The lets are nested from the last clause outwards, so the first clause is the outermost
        // and later clauses can refer to earlier variables. For clauses $a and $b this gives let
        // $a return let $b return copyExp, and copyBindings holds [$b, $a].
        for (int i =clauseList.size()-1; i>=0; i--) {
            CopyClause clause = (CopyClause)clauseList.get(i);
            LetExpression let = clause.binding;
            VariableReference var = new LocalVariableReference(let);
            copyBindings.add(var);
            let.setAction(e);
            e = let;
        }
        copyExp.setCopyBindings(Block.makeBlock(copyBindings));

        // One undeclare for each clause balances the declareRangeVariable calls in
        // parseCopyClause, so the copy variables go out of scope after the return expression.
        for (int i =clauseList.size()-1; i>=0; i--) {
            undeclareRangeVariable();
            
        }


        setLocation(e, offset);
        return e;
    }

    /**
     * Parse the Copy clause of a "transform" expression. One or more of these clauses is allowed
     * for each transform expression. This method handles one and adds it to the list
     *
     * @throws XPathException
     *
     */
    private void parseCopyClause(List clauseList) throws XPathException {
        // The first clause's offset is taken before its leading token is consumed. Later clauses
        // take it after the separator token.
        boolean first = true;
        do {
            CopyClause clause = new CopyClause();
            if (first) {
                clause.offset = t.currentTokenStartOffset;
            }
            clauseList.add(clause);

            nextToken();
            if (first) {
                first = false;
            } else {
                clause.offset = t.currentTokenStartOffset;
            }
            expect(21);
            nextToken();
            expect(201);
            String var = t.currentTokenValue;

            LetExpression letExpr = new LetExpression();
            StructuredQName varQName = makeStructuredQName(var, false);

            // Each copy variable holds exactly one node.
            letExpr.setRequiredType(SequenceType.SINGLE_NODE);
            letExpr.setVariableQName(varQName);
            clause.binding = letExpr;

            nextToken();
            expect(52);
            nextToken();
            Expression rhs = parseExprSingle();

            // The source is checked to be a node and then to have exactly one item. Both checks
            // report XUTY0013.
            RoleLocator role = new RoleLocator(10, "copyModify", 0);
            role.setErrorCode("XUTY0013");
            rhs = new ItemChecker(rhs, AnyNodeTest.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, StaticProperty.EXACTLY_ONE, role);

            // The variable is bound to a copy of the source marked as a copy for update, so the
            // modify clause changes the copy and not the source node. The copy keeps type annotations.
            CopyOf copy = new CopyOf(rhs, true, Validation.PRESERVE, null, true);
            copy.setCopyForUpdate(true);
            letExpr.setSequence(copy);

            // The variable is declared at once so that the next clause in the same group can refer
            // to it.
            declareRangeVariable(letExpr);

        } while (t.currentToken == 7);

    }

    /**
     * Utility class for representing a "copy" clause of a transform expression
     */
    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }

    /**
     * Parse the "insert" expression.
     *
     * @return an expression object representing the insert expression
     * @throws XPathException
     */

    private Expression parseInsertExpression() throws XPathException {

        nextToken();
        Expression source = parseExprSingle();
        // The position is the token that names the insert location. In the two-token form it is
        // replaced by the second token.
        int op = t.currentToken;
        int position = op;
        if (op == 63) {
            nextToken();
            op = t.currentToken;
            if (op == Token.FIRST_INTO || op == Token.LAST_INTO) {
                position = op;
            } else {
                grumble("Expected 'as first into' or 'as last into'");
            }
        } else if (op == Token.AFTER || op == Token.BEFORE || op == Token.INTO) {
            position = op;
        } else {
            grumble("insert position must be one of: before | after | as first into | as last into | into");
        }
        nextToken();

        Expression target = parseExprSingle();
        
        // The construction mode is taken from the module when the expression is parsed.
        return new InsertExpression(source, target, position, ((QueryModule)env).getConstructionMode());

    }

    /**
     * Parse the "delete" expression.
     *
     * @return an expression object representing the delete expression
     * @throws XPathException
     */

    private Expression parseDeleteExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        return new DeleteExpression(target);
    }

    /**
     * Parse the "replace node" expression.
     *
     * @return an expression object representing the replace expression
     * @throws XPathException
     */

    private Expression parseReplaceNodeExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        expect(100);
        nextToken();
        Expression replacement = parseExprSingle();
       // The construction mode is fixed when the expression is parsed and decides whether
       // replacement attributes keep their type annotations.
       int constructionMode = ((QueryModule)env).getConstructionMode();
       return new ReplaceNodeExpression(target, replacement, constructionMode);

    }

    /**
     * Parse the "replace value" expression.
     *
     * @return an expression object representing the replace value expression
     * @throws XPathException
     */

    private Expression parseReplaceValueExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        expect(100);
        nextToken();
        Expression replacement = parseExprSingle();
       return new ReplaceValueExpression(target, replacement);
    }

    /**
     * Parse the "rename" expression.
     *
     * @return an expression object representing the rename expression
     * @throws XPathException
     */

    private Expression parseRenameExpression() throws XPathException {
        nextToken();
        Expression target = parseExprSingle();
        expect(63);
        nextToken();
        Expression nameExp = parseExprSingle();

        // The namespace resolver and the default element namespace are captured at parse time so
        // the new name can be resolved when the expression is evaluated.
        return new RenameExpression(
                target,
                nameExp,
                env.getNamespaceResolver(),
                env.getDefaultElementNamespace());
    }

}
