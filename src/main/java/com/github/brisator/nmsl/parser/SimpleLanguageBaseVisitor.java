/*
 * Supplies a default for each visit method of SimpleLanguageVisitor, and every one returns
 * visitChildren(ctx), so a subclass overrides only the rules it needs. In the ANTLR runtime,
 * visitChildren starts from defaultResult(), which is null unless overridden, visits the children
 * left to right, and folds each child's value in with aggregateResult, which by default keeps the
 * newest one. An unoverridden rule therefore yields whatever its last child produced.
 */
package com.github.brisator.nmsl.parser;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the value type each visit returns; overriding defaultResult or aggregateResult here changes
 * how every unoverridden rule below combines its children.
 */
public class SimpleLanguageBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements SimpleLanguageVisitor<T> {
    @Override
    public T visitSimplelanguage(SimpleLanguageParser.SimplelanguageContext ctx) {
        // A rule node with no children visits nothing and returns defaultResult().
        return visitChildren(ctx);
    }

    @Override
    public T visitFunction(SimpleLanguageParser.FunctionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLambda(SimpleLanguageParser.LambdaContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLabel_block(SimpleLanguageParser.Label_blockContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitBlock(SimpleLanguageParser.BlockContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitStatement(SimpleLanguageParser.StatementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitWhile_statement(SimpleLanguageParser.While_statementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitIf_statement(SimpleLanguageParser.If_statementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitReturn_statement(SimpleLanguageParser.Return_statementContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpression(SimpleLanguageParser.ExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMiddle_term(SimpleLanguageParser.Middle_termContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLogic_term(SimpleLanguageParser.Logic_termContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitLogic_factor(SimpleLanguageParser.Logic_factorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitArithmetic(SimpleLanguageParser.ArithmeticContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitTerm(SimpleLanguageParser.TermContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSingle_factor(SimpleLanguageParser.Single_factorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitFactor(SimpleLanguageParser.FactorContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitMember_expression(SimpleLanguageParser.Member_expressionContext ctx) {
        // A member expression with three children yields the third child's value.
        return visitChildren(ctx);
    }
}
