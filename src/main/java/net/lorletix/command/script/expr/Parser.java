/*
 * Turns a token list into an expression tree by recursive descent, with one method per precedence
 * level from or() down to primary(). Each level first parses the level that binds tighter, then
 * loops while it sees its own operator, so binary operators group left to right; ^ is the
 * exception and recurses to the right. All methods share the read position index, which only
 * advance() moves, and peek() never reads past the last token, which the code expects to be END.
 * parse() is the entry point and fails unless the whole list was consumed.
 */
package net.lorletix.command.script.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.lorletix.command.core.text.Msg;

final class Parser {

    /* Вставленные в выражение операторы словами — считаем опечаткой, а не константой. */
    private static final Set<String> WORD_OPERATORS =
            Set.of("contains", "startswith", "endswith", "matches", "in", "and", "or", "not");

    /**
     * Comes from the caller and is only read; it must hold at least one token and end with END,
     * because peek() clamps to the last element.
     */
    private final List<Token> tokens;
    /**
     * Position of the next unread token; it starts at 0 and never goes past tokens.size() - 1.
     */
    private int index;

    Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * Parses a whole expression from the lowest level; any token left over, such as the second 2
     * in "1 2", raises problem.expr.unexpected naming that token.
     */
    Node parse() {
        Node result = or();
        if (peek().type() != Token.Type.END) {
            throw new ExpressionException(
                    Msg.of("problem.expr.unexpected", "symbol", peek().text()), peek().position());
        }
        return result;
    }

    /* или — самый слабый, затем и, затем сравнение, затем арифметика. */
    private Node or() {
        // Accepts || and the word or in any letter case, so "a or b || c" becomes Or(Or(a, b), c).
        Node left = and();
        while (peek().isOperator("||") || isWord("or")) {
            advance();
            left = new Node.Or(left, and());
        }
        return left;
    }

    /**
     * Same shape as or() but with && or the word and, so and binds tighter: "a or b and c" is
     * Or(a, And(b, c)).
     */
    private Node and() {
        Node left = comparison();
        while (peek().isOperator("&&") || isWord("and")) {
            advance();
            left = new Node.And(left, comparison());
        }
        return left;
    }

    /**
     * Collects any number of comparisons left to right, so "a < b < c" becomes Compare("<",
     * Compare("<", a, b), c); symbol operators are kept as written, and word operators are stored
     * in lower case.
     */
    private Node comparison() {
        Node left = additive();
        while (true) {
            Token token = peek();
            String operator = null;
            if (token.type() == Token.Type.OPERATOR) {
                switch (token.text()) {
                    case "==", "=", "!=", "<>", ">", ">=", "<", "<=", "=~" -> operator = token.text();
                    default -> {
                        /* остальные символы не операторы сравнения */
                    }
                }
            } else if (token.type() == Token.Type.WORD) {
                // Word operators match in any case, so CONTAINS and Contains both yield
                // "contains".
                String word = token.text().toLowerCase(Locale.ROOT);
                if (word.equals("contains") || word.equals("startswith") || word.equals("endswith")
                        || word.equals("matches") || word.equals("in")) {
                    operator = word;
                }
            }
            // There is no comparison operator here, so the tree built so far goes back to and().
            if (operator == null) {
                return left;
            }
            advance();
            left = new Node.Compare(operator, left, additive());
        }
    }

    /**
     * Plus and minus share one level and group left to right: "5 - 2 - 1" is (5 - 2) - 1 = 2.
     */
    private Node additive() {
        Node left = multiplicative();
        while (peek().isOperator("+") || peek().isOperator("-")) {
            // Each operator accepted here is one character, so its first char identifies it.
            char operator = peek().text().charAt(0);
            advance();
            left = new Node.Arithmetic(operator, left, multiplicative());
        }
        return left;
    }

    /**
     * Same pattern for *, / and %, which bind tighter than + and -.
     */
    private Node multiplicative() {
        Node left = power();
        while (peek().isOperator("*") || peek().isOperator("/") || peek().isOperator("%")) {
            char operator = peek().text().charAt(0);
            advance();
            left = new Node.Arithmetic(operator, left, power());
        }
        return left;
    }

    /* Степень правоассоциативна: 2 ^ 3 ^ 2 = 2 ^ 9. */
    private Node power() {
        // The left side comes from unary(), so a sign applies before the power: "-2 ^ 2" becomes
        // Arithmetic('^', Negate(2), 2), which is (-2) ^ 2.
        Node left = unary();
        if (peek().isOperator("^")) {
            advance();
            // Recursing into power() for the right side, instead of looping, is what makes ^ group
            // to the right.
            return new Node.Arithmetic('^', left, power());
        }
        return left;
    }

    /**
     * Prefix operators can repeat and nest, as in "!!x" or "- -3"; a leading + is consumed and
     * adds no node.
     */
    private Node unary() {
        if (peek().isOperator("!") || isWord("not")) {
            advance();
            return new Node.Not(unary());
        }
        if (peek().isOperator("-")) {
            advance();
            return new Node.Negate(unary());
        }
        if (peek().isOperator("+")) {
            advance();
            return unary();
        }
        return primary();
    }

    private Node primary() {
        Token token = peek();

        // Parentheses restart at the lowest level, and expect() reports problem.expr.missing for
        // ")" if the group is left open.
        if (token.isOperator("(")) {
            advance();
            Node inner = or();
            expect(")");
            return inner;
        }

        if (token.type() == Token.Type.NUMBER) {
            advance();
            return new Node.Literal(Value.of(token.text()));
        }

        // String tokens also go through Value.of, so a quoted "10" still compares as a number.
        if (token.type() == Token.Type.STRING) {
            advance();
            return new Node.Literal(Value.of(token.text()));
        }

        if (token.type() == Token.Type.PLACEHOLDER) {
            advance();
            return new Node.Placeholder(token.text());
        }

        if (token.type() == Token.Type.PAPI) {
            advance();
            return new Node.Papi(token.text());
        }

        if (token.type() == Token.Type.WORD) {
            advance();
            String word = token.text();

            // A word directly followed by ( is always a call, even true or not; arguments are full
            // expressions separated by commas, and an empty list is allowed.
            if (peek().isOperator("(")) {
                advance();
                List<Node> arguments = new ArrayList<>();
                if (!peek().isOperator(")")) {
                    arguments.add(or());
                    while (peek().isOperator(",")) {
                        advance();
                        arguments.add(or());
                    }
                }
                expect(")");
                // The name is checked only after the closing parenthesis, and an unknown name is
                // reported at the word's own position.
                if (!Functions.exists(word)) {
                    throw new ExpressionException(
                            Msg.of("problem.expr.unknown-function", "function", word), token.position());
                }
                return new Node.Call(word, arguments);
            }

            String lower = word.toLowerCase(Locale.ROOT);
            if (lower.equals("true")) {
                return new Node.Literal(Value.TRUE);
            }
            if (lower.equals("false")) {
                return new Node.Literal(Value.FALSE);
            }
            // These keywords match in any letter case; null and none both give the empty value.
            if (lower.equals("null") || lower.equals("none")) {
                return new Node.Literal(Value.EMPTY);
            }
            // A word operator that reaches this point has no left operand, as in an expression
            // that starts with contains.
            if (WORD_OPERATORS.contains(lower)) {
                throw new ExpressionException(
                        Msg.of("problem.expr.operator-alone", "word", word), token.position());
            }
            /* Непонятное слово трактуем как строку: так короткие выражения не требуют кавычек. */
            return new Node.Literal(Value.of(word));
        }

        // Reaching END means the input stopped where an operand was needed, as in "1 +".
        if (token.type() == Token.Type.END) {
            throw new ExpressionException(Msg.of("problem.expr.early-end"), token.position());
        }
        throw new ExpressionException(
                Msg.of("problem.expr.unexpected", "symbol", token.text()), token.position());
    }

    /**
     * Clamping the index means reads past the end return the last token instead of throwing.
     */
    private Token peek() {
        return tokens.get(Math.min(index, tokens.size() - 1));
    }

    /**
     * Never moves past the last token, so repeated calls at the end leave peek() returning it.
     */
    private void advance() {
        if (index < tokens.size() - 1) {
            index++;
        }
    }

    private boolean isWord(String word) {
        Token token = peek();
        return token.type() == Token.Type.WORD && token.text().equalsIgnoreCase(word);
    }

    /**
     * Consumes the named operator, or fails at the current token with problem.expr.missing.
     */
    private void expect(String operator) {
        if (!peek().isOperator(operator)) {
            throw new ExpressionException(Msg.of("problem.expr.missing", "symbol", operator), peek().position());
        }
        advance();
    }
}
