// Stand-in server: the console sender; what it receives is printed as [console] ...
package standin;

import org.bukkit.command.ConsoleCommandSender;

final class HostConsole extends HostSender implements ConsoleCommandSender {

    HostConsole() {
        super.setOp(true);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    void show(String text) {
        Out.line("console", text);
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
