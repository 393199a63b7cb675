/*
 * Translates an ANTLR parse tree into Truffle nodes, one call target per top-level function,
 * collected by name. The visitor keeps the Scope being built in a field; callTarget swaps it in
 * and restores it, so nested lambdas reach their enclosing scopes through Scope.outer. read
 * resolves names against those scopes and records captured names, which visitLambda uses after the
 * lambda's body is built to fill its context. Operator chains fold left through binary, and
 * postfix calls and member accesses fold through member.
 */
package com.github.brisator.nmsl.parser;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLRootNode;
import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.github.brisator.nmsl.nodes.controlflow.SLBlockNode;
import com.github.brisator.nmsl.nodes.controlflow.SLBreakException;
import com.github.brisator.nmsl.nodes.controlflow.SLContinueException;
import com.github.brisator.nmsl.nodes.controlflow.SLFunctionBodyNode;
import com.github.brisator.nmsl.nodes.controlflow.SLIfNode;
import com.github.brisator.nmsl.nodes.controlflow.SLJumpNode;
import com.github.brisator.nmsl.nodes.controlflow.SLReturnNode;
import com.github.brisator.nmsl.nodes.controlflow.SLWhileNode;
import com.github.brisator.nmsl.nodes.expression.*;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.RootCallTarget;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.FrameSlot;
import com.oracle.truffle.api.source.Source;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the nodes of every function of a source from its parse tree.
 *
 * A name is a local variable of the function or lambda that assigns it (parameters included). A
 * lambda reads a variable of the functions around it, assigned before the lambda, from its
 * context: an object made each time the lambda expression runs, holding the values such variables
 * have then. Any other name is a function.
 */
public final class SLNodeFactory extends SimpleLanguageBaseVisitor<SLStatementNode> {

    /**
     * A function or lambda being built; a lambda's context comes after its arguments.
     */
    private static final class Scope {
        /**
         * The enclosing scope, null for a top-level function.
         */
        final Scope outer;
        /**
         * Parameter count, also the argument index at which read and visitLambda find a lambda's
         * context, e.g. argument 2 for a two-parameter lambda.
         */
        final int arity;
        /**
         * Slots default to SLNull.SINGLETON, so a local read before any write yields null.
         */
        final FrameDescriptor frame = new FrameDescriptor(SLNull.SINGLETON);
        /**
         * Outer names read by this scope or by a lambda nested in it; duplicates collapse and
         * first-use order fixes the order of the context writes.
         */
        final Set<String> captured = new LinkedHashSet<>();

        Scope(Scope outer, int arity) {
            this.outer = outer;
            this.arity = arity;
        }
    }

    private final SLLanguage language;
    /**
     * Keeps functions in source order; a later function with the same name replaces the earlier
     * entry.
     */
    private final Map<String, RootCallTarget> functions = new LinkedHashMap<>();
    /**
     * The scope currently being built; null outside any function.
     */
    private Scope scope;
    /**
     * Counter shared over the whole source, so every lambda gets a distinct name.
     */
    private int lambdas;

    private SLNodeFactory(SLLanguage language) {
        this.language = language;
    }

    /**
     * The call targets of the functions of the source by name. A syntax error names its line and
     * column.
     */
    public static Map<String, RootCallTarget> parse(SLLanguage language, Source source) {
        // Throwing from inside ANTLR makes the first lexer or parser error abort parsing instead
        // of recovering.
        BaseErrorListener errors = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int column, String msg, RecognitionException e) {
                throw SLNodeFactory.syntaxError(line, column, msg);
            }
        };
        SimpleLanguageLexer lexer = new SimpleLanguageLexer(CharStreams.fromString(source.getCharacters().toString()));
        SimpleLanguageParser parser = new SimpleLanguageParser(new CommonTokenStream(lexer));
        // The default console listeners are removed, leaving the throwing listener as the only
        // one, so nothing is printed.
        lexer.removeErrorListeners();
        parser.removeErrorListeners();
        lexer.addErrorListener(errors);
        parser.addErrorListener(errors);
        SLNodeFactory factory = new SLNodeFactory(language);
        // The visit fills functions as a side effect; the returned node is discarded.
        factory.visit(parser.simplelanguage());
        return factory.functions;
    }

    /** The column counts from 0, as ANTLR counts it. */
    private static SLException syntaxError(int line, int column, String message) {
        // e.g. ANTLR column 4 is reported as column 5.
        return new SLException("Syntax error at line " + line + ", column " + (column + 1) + ": " + message, null);
    }

    @Override
    public SLStatementNode visitFunction(SimpleLanguageParser.FunctionContext ctx) {
        // The first identifier is the function name and the rest are parameters, e.g. f(a, b)
        // gives arity 2.
        List<TerminalNode> names = ctx.IDENTIFIER();
        String name = names.get(0).getText();
        functions.put(name, callTarget(new Scope(null, names.size() - 1), name, names.subList(1, names.size()), ctx.block()));
        return null;
    }

    private RootCallTarget callTarget(Scope inner, String name, List<TerminalNode> parameters, SimpleLanguageParser.BlockContext block) {
        // Saved so that a lambda built inside a function resumes the enclosing scope afterwards.
        Scope outer = scope;
        scope = inner;
        List<SLStatementNode> body = new ArrayList<>();
        // Argument i is copied into the local slot of parameter i at the start of the body, so
        // parameters are plain locals afterwards.
        for (int i = 0; i < parameters.size(); i++) {
            body.add(new SLWriteLocalVariableNode(scope.frame.findOrAddFrameSlot(parameters.get(i).getText()), new SLReadArgumentNode(i)));
        }
        // Visited under the new scope, so assignments add slots to this frame and reads of outer
        // names record captures in inner.captured.
        body.add(visit(block));
        SLRootNode root = new SLRootNode(language, scope.frame, new SLFunctionBodyNode(new SLBlockNode(body.toArray(new SLStatementNode[0]))),
                        name, parameters.size());
        // Restored before returning; visitLambda relies on scope being the enclosing one again
        // when it walks inner.captured.
        scope = outer;
        return Truffle.getRuntime().createCallTarget(root);
    }

    /**
     * The context of a lambda written in a function is new; one written in a lambda starts as a
     * copy of that lambda's context. It then gets the variables of the function or lambda around
     * it that it reads.
     */
    @Override
    public SLStatementNode visitLambda(SimpleLanguageParser.LambdaContext ctx) {
        // The pre-increment makes the first lambda @1.
        String name = "@" + ++lambdas;
        Scope inner = new Scope(scope, ctx.IDENTIFIER().size());
        // Built first, so inner.captured is complete before the context writes below are made.
        RootCallTarget callTarget = callTarget(inner, name, ctx.IDENTIFIER(), ctx.block());
        // The test is on the enclosing scope: a top-level function has no outer, while an
        // enclosing lambda passes on its own context, read from its argument at index arity.
        SLExpressionNode context = scope.outer == null ? SLGetContextNodeGen.create(new SLLiteralNode(name))
                        : SLFromContextNodeGen.create(new SLReadArgumentNode(scope.arity), new SLLiteralNode(name));
        // Only names whose slot is in the enclosing frame are written; a name owned further out is
        // skipped here, because read marked it captured in every scope down to its owner, so the
        // enclosing lambda's context already carries it.
        for (String variable : inner.captured) {
            FrameSlot slot = scope.frame.findFrameSlot(variable);
            if (slot != null) {
                // Each write returns the context, so the writes nest, e.g. captures x then y build
                // write(write(ctx, "x", x), "y", y).
                context = SLWritePropertyNodeGen.create(context, new SLLiteralNode(variable), new SLReadLocalVariableNode(slot));
            }
        }
        return new SLFunctionLiteralNode(language, name, callTarget, context);
    }

    @Override
    public SLStatementNode visitBlock(SimpleLanguageParser.BlockContext ctx) {
        List<SLStatementNode> statements = new ArrayList<>();
        for (SimpleLanguageParser.StatementContext statement : ctx.statement()) {
            statements.add(visit(statement));
        }
        return new SLBlockNode(statements.toArray(new SLStatementNode[0]));
    }

    @Override
    public SLStatementNode visitStatement(SimpleLanguageParser.StatementContext ctx) {
        // The first token picks the statement kind; break and continue share singleton jump
        // exceptions, and anything else is its first child's node.
        switch (ctx.getStart().getText()) {
            case "break":
                return new SLJumpNode(SLBreakException.SINGLETON);
            case "continue":
                return new SLJumpNode(SLContinueException.SINGLETON);
            default:
                return visit(ctx.getChild(0));
        }
    }

    @Override
    public SLStatementNode visitWhile_statement(SimpleLanguageParser.While_statementContext ctx) {
        return new SLWhileNode(expression(ctx.expression()), visit(ctx.label_block()));
    }

    @Override
    public SLStatementNode visitIf_statement(SimpleLanguageParser.If_statementContext ctx) {
        // A missing else branch is passed as null.
        return new SLIfNode(expression(ctx.expression()), visit(ctx.block(0)), ctx.block().size() > 1 ? visit(ctx.block(1)) : null);
    }

    @Override
    public SLStatementNode visitReturn_statement(SimpleLanguageParser.Return_statementContext ctx) {
        // A bare return passes null.
        return new SLReturnNode(ctx.expression() == null ? null : expression(ctx.expression()));
    }

    @Override
    public SLStatementNode visitExpression(SimpleLanguageParser.ExpressionContext ctx) {
        // A leading factor marks the assignment form; otherwise the rule is a chain of binary
        // operators.
        if (ctx.factor() != null) {
            return assign(ctx.factor(), expression(ctx.expression()));
        }
        return binary(ctx);
    }

    @Override
    public SLStatementNode visitMiddle_term(SimpleLanguageParser.Middle_termContext ctx) {
        return binary(ctx);
    }

    @Override
    public SLStatementNode visitLogic_term(SimpleLanguageParser.Logic_termContext ctx) {
        return binary(ctx);
    }

    @Override
    public SLStatementNode visitLogic_factor(SimpleLanguageParser.Logic_factorContext ctx) {
        // Without a nested logic_factor this is a plain operand; with one it is a negation, and
        // repeated negations nest.
        return ctx.logic_factor() == null ? visit(ctx.arithmetic()) : SLLogicalNotNodeGen.create(expression(ctx.logic_factor()));
    }

    @Override
    public SLStatementNode visitArithmetic(SimpleLanguageParser.ArithmeticContext ctx) {
        return binary(ctx);
    }

    @Override
    public SLStatementNode visitTerm(SimpleLanguageParser.TermContext ctx) {
        return binary(ctx);
    }

    @Override
    public SLStatementNode visitSingle_factor(SimpleLanguageParser.Single_factorContext ctx) {
        // Unary minus becomes a subtraction from a long 0, e.g. -x builds 0 - x.
        return ctx.factor() != null ? visit(ctx.factor()) : SLSubNodeGen.create(new SLLiteralNode(0L), expression(ctx.single_factor()));
    }

    /**
     * Operands joined left to right by the operators between them.
     */
    private SLExpressionNode binary(ParserRuleContext ctx) {
        // Children alternate operand and operator, so operators sit at odd indices; e.g. a - b + c
        // builds (a - b) + c, keeping left-to-right order.
        SLExpressionNode result = expression(ctx.getChild(0));
        for (int i = 1; i < ctx.getChildCount(); i += 2) {
            SLExpressionNode right = expression(ctx.getChild(i + 1));
            switch (ctx.getChild(i).getText()) {
                case "||":
                    // The third argument is true only for ||.
                    result = new SLShortCircuitNode(result, right, true);
                    break;
                case "&&":
                    result = new SLShortCircuitNode(result, right, false);
                    break;
                case "<":
                    result = SLLessThanNodeGen.create(result, right);
                    break;
                case "<=":
                    result = SLLessOrEqualNodeGen.create(result, right);
                    break;
                // a > b is built as not (a <= b), and a >= b as not (a < b), so only two
                // comparison nodes are needed.
                case ">":
                    result = SLLogicalNotNodeGen.create(SLLessOrEqualNodeGen.create(result, right));
                    break;
                case ">=":
                    result = SLLogicalNotNodeGen.create(SLLessThanNodeGen.create(result, right));
                    break;
                case "==":
                    result = SLEqualNodeGen.create(result, right);
                    break;
                case "!=":
                    result = SLLogicalNotNodeGen.create(SLEqualNodeGen.create(result, right));
                    break;
                case "+":
                    result = SLAddNodeGen.create(result, right);
                    break;
                case "-":
                    result = SLSubNodeGen.create(result, right);
                    break;
                case "*":
                    result = SLMulNodeGen.create(result, right);
                    break;
                // Any other operator text is taken as division.
                default:
                    result = SLDivNodeGen.create(result, right);
            }
        }
        return result;
    }

    @Override
    public SLStatementNode visitFactor(SimpleLanguageParser.FactorContext ctx) {
        // The primary comes first, then each call or member access applies to the result so far,
        // e.g. a.b(c) calls the value of a.b.
        SLExpressionNode result = primary(ctx);
        for (SimpleLanguageParser.Member_expressionContext member : ctx.member_expression()) {
            result = member(result, member);
        }
        return result;
    }

    private SLExpressionNode primary(SimpleLanguageParser.FactorContext ctx) {
        List<SimpleLanguageParser.ExpressionContext> e = ctx.expression();
        // Checked in order: identifier, string, number, lambda, then keyword forms chosen by the
        // first token.
        if (ctx.IDENTIFIER() != null) {
            return read(ctx.IDENTIFIER().getText());
        } else if (ctx.STRING() != null) {
            String text = ctx.STRING().getText();
            // Only the quote characters at each end are dropped; the text between is kept as
            // written.
            return new SLLiteralNode(text.substring(1, text.length() - 1));
        } else if (ctx.NUMBER() != null) {
            return number(ctx.NUMBER().getText());
        } else if (ctx.lambda() != null) {
            return expression(ctx.lambda());
        }
        switch (ctx.getStart().getText()) {
            case "null":
                return SLNullLiteralNodeGen.create();
            case "import":
                return SLImportNodeGen.create(expression(e.get(0)));
            case "append":
                return SLAppendNodeGen.create(expression(e.get(0)), expression(e.get(1)));
            case "insert":
                return SLInsertNodeGen.create(expression(e.get(0)), expression(e.get(1)), expression(e.get(2)));
            case "slice":
                return SLSliceNodeGen.create(expression(e.get(0)), expression(e.get(1)), expression(e.get(2)));
            case "remove":
                return SLRemovePropertyNodeGen.create(expression(e.get(0)), expression(e.get(1)));
            // Otherwise the node is that of the first nested expression.
            default:
                return expression(e.get(0));
        }
    }

    private static SLExpressionNode number(String text) {
        try {
            // A literal Long.parseLong rejects, such as 9223372036854775808 or 1.5, falls back to
            // a BigDecimal literal.
            return new SLLiteralNode(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return new SLBigIntegerLiteralNode(new BigDecimal(text));
        }
    }

    /**
     * A call, a member by name or a member or element by a computed key.
     */
    private SLExpressionNode member(SLExpressionNode receiver, SimpleLanguageParser.Member_expressionContext ctx) {
        // The first token tells the kind; a dot uses the second child's text as a literal key, and
        // any other form evaluates its key expression.
        switch (ctx.getStart().getText()) {
            case "(":
                SLExpressionNode[] arguments = new SLExpressionNode[ctx.expression().size()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = expression(ctx.expression(i));
                }
                return new SLInvokeNode(receiver, arguments);
            case ".":
                return SLReadPropertyNodeGen.create(receiver, new SLLiteralNode(ctx.getChild(1).getText()));
            default:
                return SLReadPropertyNodeGen.create(receiver, expression(ctx.expression(0)));
        }
    }

    private SLExpressionNode assign(SimpleLanguageParser.FactorContext target, SLExpressionNode value) {
        List<SimpleLanguageParser.Member_expressionContext> members = target.member_expression();
        // A bare identifier becomes a local write, adding the slot to the current scope if needed;
        // this is what makes a name local.
        if (members.isEmpty() && target.IDENTIFIER() != null) {
            return new SLWriteLocalVariableNode(scope.frame.findOrAddFrameSlot(target.IDENTIFIER().getText()), value);
        }
        SimpleLanguageParser.Member_expressionContext last = members.isEmpty() ? null : members.get(members.size() - 1);
        // A final member access is required: e.g. f() = 1 and 3 = 1 are syntax errors.
        if (last == null || last.getStart().getText().equals("(")) {
            throw syntaxError(target.getStart().getLine(), target.getStart().getCharPositionInLine(), "cannot assign to " + target.getText());
        }
        // Every member but the last is evaluated as a read to find the receiver, e.g. a.b.c = v
        // writes c on the value of a.b.
        SLExpressionNode receiver = primary(target);
        for (SimpleLanguageParser.Member_expressionContext member : members.subList(0, members.size() - 1)) {
            receiver = member(receiver, member);
        }
        // A dot member has no expression, so its key is the name text; any other member's key is
        // evaluated.
        SLExpressionNode key = last.expression().isEmpty() ? new SLLiteralNode(last.getChild(1).getText()) : expression(last.expression(0));
        return SLWritePropertyNodeGen.create(receiver, key, value);
    }

    /**
     * A local variable, a variable of an enclosing function read from the lambda's context, or
     * else a function.
     */
    private SLExpressionNode read(String name) {
        // Only slots added so far exist: parameters, and locals assigned earlier in the source,
        // which shadow outer variables and functions.
        FrameSlot slot = scope.frame.findFrameSlot(name);
        if (slot != null) {
            return new SLReadLocalVariableNode(slot);
        }
        Scope owner = scope.outer;
        // Walks outward to the nearest scope that has the name as a local.
        while (owner != null && owner.frame.findFrameSlot(name) == null) {
            owner = owner.outer;
        }
        // No scope owns the name, so it is taken as a function.
        if (owner == null) {
            return new SLFunctionLiteralNode(language, name);
        }
        // Every scope from this one up to, but not including, the owner records the capture, so
        // each lambda in between passes the value on in its context.
        for (Scope s = scope; s != owner; s = s.outer) {
            s.captured.add(name);
        }
        // The value is read from this lambda's context, its argument at index arity.
        return SLReadContextPropertyNodeGen.create(new SLReadArgumentNode(scope.arity), new SLLiteralNode(name));
    }

    private SLExpressionNode expression(ParseTree tree) {
        return (SLExpressionNode) visit(tree);
    }
}
