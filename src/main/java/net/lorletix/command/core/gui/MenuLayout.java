package net.lorletix.command.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.util.Items;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * One section of panel.yml as seen by one viewer. Every lookup takes the
 * built-in default used when the file gives no value; a text starting with
 * {@code lang:} is a message key, rendered in the viewer's language.
 */
public final class MenuLayout {

    private static final String LANG = "lang:";

    /** Null when panel.yml is not loaded: then every lookup gives its default. */
    private final ConfigFile file;
    private final MessageService messages;
    private final String section;
    private final CommandSender viewer;

    public MenuLayout(ConfigFile file, MessageService messages, String section, CommandSender viewer) {
        this.file = file;
        this.messages = messages;
        this.section = section;
        this.viewer = viewer;
    }

    public Component component(String key, String def, Object... placeholders) {
        String value = file == null ? def : file.getString(path(key), def);
        if (value.startsWith(LANG)) {
            return messages.render(viewer, value.substring(LANG.length()), placeholders);
        }
        return messages.parse(value, placeholders);
    }

    public int rows(String key, int def) {
        return file == null ? def : file.getInt(path(key), def, 1, 6);
    }

    /** The background item: a nameless pane of the {@code filler} material. */
    public ItemStack filler(Material def) {
        return Menu.blank(material("filler", def));
    }

    public int slot(String key, int def) {
        return file == null ? def : file.getInt(path(key), def);
    }

    /** The written lines, or an empty list when nothing is written. */
    public List<Component> lore(String key, Object... placeholders) {
        List<Component> lore = new ArrayList<>();
        if (file == null) {
            return lore;
        }
        for (String line : file.getStringList(path(key))) {
            if (line.startsWith(LANG)) {
                lore.addAll(lines(messages, viewer, line.substring(LANG.length()), placeholders));
            } else {
                lore.add(messages.parse(line, placeholders));
            }
        }
        return lore;
    }

    public Material material(String key, Material def) {
        String name = file == null ? null : file.getString(path(key), null);
        Material material = name == null ? null : Items.material(name);
        return material == null ? def : material;
    }

    private String path(String key) {
        return section + "." + key;
    }

    /** A message split at its line breaks, one component per line; empty for an empty message. */
    static List<Component> lines(MessageService messages, CommandSender viewer, String key, Object... placeholders) {
        List<Component> lines = new ArrayList<>();
        String text = messages.text(viewer, key, placeholders);
        if (text == null || text.isEmpty()) {
            return lines;
        }
        for (String line : text.split("\n", -1)) {
            lines.add(messages.parse(line));
        }
        return lines;
    }
}
