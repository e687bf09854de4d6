/*
 * Splits expression text into typed tokens, each carrying its text and start offset, for the
 * parser. next reads one token from the shared cursor, and tokens repeats it until an END token,
 * which is always last. The cursor is never reset, so a second tokens call on the same instance
 * returns only END. Brace placeholders, %-delimited references, quoted strings, numbers, words and
 * operators are recognised in that order of priority.
 */
package net.lorletix.command.script.expr;

import java.util.ArrayList;
import java.util.List;

final class Lexer {

    private final String input;
    /**
     * Cursor into input, advanced only by next and skipSpaces.
     */
    private int position;

    Lexer(String input) { this.input = input == null ? "" : input; }

    List<Token> tokens() {
        List<Token> tokens = new ArrayList<>();
        while (true) {
            Token token = next();
            tokens.add(token);
            if (token.type() == Token.Type.END) return tokens;
        }
    }

    private Token next() {
        skipSpaces();
        // END's offset is the input length, so errors at the end point just past the last
        // character.
        if (position >= input.length()) return new Token(Token.Type.END, "", position);

        int start = position;
        char c = input.charAt(position);

        if (c == '{') {
            // Nested braces are tracked, so "{a{b}c}" yields the placeholder key "a{b}c".
            int depth = 0;
            int from = position;
            while (position < input.length()) {
                char k = input.charAt(position);
                if (k == '{') depth++;
                else if (k == '}' && --depth == 0) {
                    position++;
                    return new Token(Token.Type.PLACEHOLDER, input.substring(from + 1, position - 1), start);
                }
                position++;
            }
            // Unterminated brace: keep the text rather than dropping it.
            return new Token(Token.Type.STRING, input.substring(from), start);
        }

        if (c == '%') {
            // When there is no later %, the sign is read as the modulo operator instead.
            int close = input.indexOf('%', position + 1);
            if (close > position) {
                String content = input.substring(position + 1, close);
                position = close + 1;
                return new Token(Token.Type.PAPI, content, start);
            }
            position++;
            return new Token(Token.Type.OPERATOR, "%", start);
        }

        if (c == '\'' || c == '"') {
            char quote = c;
            position++;
            StringBuilder out = new StringBuilder();
            while (position < input.length()) {
                char k = input.charAt(position);
                // A backslash takes the next character literally, so \' gives ' and \n gives n. A
                // string with no closing quote runs to the end of the input.
                if (k == '\\' && position + 1 < input.length()) {
                    out.append(input.charAt(position + 1));
                    position += 2;
                    continue;
                }
                if (k == quote) {
                    position++;
                    break;
                }
                out.append(k);
                position++;
            }
            return new Token(Token.Type.STRING, out.toString(), start);
        }

        // A leading dot counts when a digit follows, as in ".5". Every dot is kept, so "1.2.3" is
        // one number token.
        if (Character.isDigit(c) || (c == '.' && position + 1 < input.length() && Character.isDigit(input.charAt(position + 1)))) {
            StringBuilder out = new StringBuilder();
            while (position < input.length() && (Character.isDigit(input.charAt(position)) || input.charAt(position) == '.')) {
                out.append(input.charAt(position++));
            }
            return new Token(Token.Type.NUMBER, out.toString(), start);
        }

        if (Character.isLetter(c) || c == '_') {
            StringBuilder out = new StringBuilder();
            while (position < input.length()) {
                char k = input.charAt(position);
                // Dots, hyphens and colons are word characters after the first letter, so "a-b" is
                // one word, not a subtraction.
                if (Character.isLetterOrDigit(k) || k == '_' || k == '.' || k == '-' || k == ':') {
                    out.append(k);
                    position++;
                } else break;
            }
            return new Token(Token.Type.WORD, out.toString(), start);
        }

        // Only these eight pairs combine. Any other character, known or not, becomes a
        // one-character operator.
        if (position + 1 < input.length()) {
            String pair = input.substring(position, position + 2);
            switch (pair) {
                case "&&", "||", "==", "!=", "<>", ">=", "<=", "=~" -> {
                    position += 2;
                    return new Token(Token.Type.OPERATOR, pair, start);
                }
                default -> { }
            }
        }

        position++;
        // A character that is not a known pair becomes a one-character operator, even an
        // unrecognised one such as "@".
        return new Token(Token.Type.OPERATOR, String.valueOf(c), start);
    }

    private void skipSpaces() {
        while (position < input.length() && Character.isWhitespace(input.charAt(position))) position++;
    }
}
