/*
 * Holds one lexed token (its kind, text and position), with helpers that match text
 * case-insensitively or operators exactly.
 */
package net.lorletix.command.script.expr;

record Token(Type type, String text, int position) {

    enum Type { NUMBER, STRING, WORD, PLACEHOLDER, PAPI, OPERATOR, END }

    boolean is(Type expected, String value) {
        return type == expected && text.equalsIgnoreCase(value);
    }

    boolean isOperator(String value) {
        return type == Type.OPERATOR && text.equals(value);
    }
}
