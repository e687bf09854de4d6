package net.lorletix.command.script;

import net.lorletix.command.action.Action;
import net.lorletix.command.script.expr.Expression;

/**
 * One compiled instruction.
 *
 * <p>Jump targets are expressed as step indexes, which are the stable,
 * linear representation the interpreter walks.
 */
public record Step(Opcode op, Action action, String argument, Expression condition, int target, int extra, int sourceLine) {

    /** An action step. */
    public static Step action(Action action, String argument, int line) {
        // Target and extra of -1 mean unset.
        return new Step(Opcode.ACTION, action, argument, null, -1, -1, line);
    }

    /** A control step that carries no data. */
    public static Step of(Opcode op, int line) {
        return new Step(op, null, null, null, -1, -1, line);
    }

    /** A control step with one raw argument. */
    public static Step of(Opcode op, String argument, int line) {
        return new Step(op, null, argument, null, -1, -1, line);
    }

    /** A jump with a resolved target. */
    public static Step jump(Opcode op, int target, int line) {
        return new Step(op, null, null, null, target, -1, line);
    }

    /** A conditional step with a resolved target. */
    public static Step condition(Opcode op, Expression condition, int target, int line) {
        return new Step(op, null, null, condition, target, -1, line);
    }

    /** A copy of this step with a different target. */
    public Step withTarget(int newTarget) {
        return new Step(op, action, argument, condition, newTarget, extra, sourceLine);
    }

    /** A copy of this step with auxiliary data. */
    public Step withExtra(int newExtra) {
        return new Step(op, action, argument, condition, target, newExtra, sourceLine);
    }

    @Override
    public String toString() {
        return switch (op) {
            // ACTION steps are built by action(), which always sets the action.
            case ACTION -> action.id() + ": " + (argument == null ? "" : argument);
            case IF, WHILE -> op + " " + condition + " -> " + target;
            case JUMP, GOTO -> op + " -> " + target;
            default -> op.toString();
        };
    }
}
