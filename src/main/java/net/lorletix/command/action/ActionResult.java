package net.lorletix.command.action;

/**
 * What a step returns to the script engine controlling the chain.
 */
public enum ActionResult {
    /** The step succeeded; run the next step. */
    CONTINUE,

    /** The recipe is finished; stop executing further steps. */
    STOP,

    /** The step handed off its own continuation (for example it scheduled follow-up work). */
    SUSPEND
}
