package net.lorletix.command.script;

import java.util.List;

/**
 * A named, reusable script body with declared arguments.
 *
 * @param name      the function's name
 * @param arguments declared parameter names, in order
 * @param script    the compiled body
 */
public record ScriptFunction(String name, List<String> arguments, Script script) {
}
