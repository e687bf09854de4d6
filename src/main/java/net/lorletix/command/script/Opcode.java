/*
 * Names the kinds of compiled script step; WHILE, REPEAT, FOR and ASYNC have matching _END
 * constants.
 */
package net.lorletix.command.script;

public enum Opcode {
    ACTION,
    IF,
    JUMP,
    WHILE,
    WHILE_END,
    REPEAT,
    REPEAT_END,
    FOR,
    FOR_END,
    BREAK,
    CONTINUE,
    LABEL,
    GOTO,
    STOP,
    RETURN,
    CALL,
    WAIT,
    ASYNC,
    ASYNC_END
}
