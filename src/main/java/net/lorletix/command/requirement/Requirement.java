package net.lorletix.command.requirement;

import java.util.List;

import net.lorletix.command.script.ExecContext;

/**
 * Condición que un comando comprueba antes de ejecutarse.
 */
public interface Requirement {

    /** Nombre por el que se usa en los scripts. */
    String id();

    /** Nombres alternativos. */
    default List<String> aliases() {
        // There are no aliases by default, so only the id finds the requirement.
        return List.of();
    }

    /**
     * Comprueba la condición.
     *
     * @param value el argumento ya resuelto.
     */
    boolean test(ExecContext ctx, String value);

    /** Clave del mensaje de negación: {@code requirement.<id>}. */
    default String denyKey() {
        // For the id "money" the key is "requirement.money".
        return "requirement." + id();
    }

    /** Forma de uso, para la ayuda. */
    default String usage() {
        return id() + ": <value>";
    }

    default String description() {
        return "";
    }
}
