/*
 * Turns one menu YAML file into a MenuDefinition and records configuration and script errors in a
 * problem list held by the loader. load reads the menu-wide settings and compiles the open and
 * close actions, then readNavigation and readItems fill the same definition. look builds an item's
 * appearance and is reused for the base item, each state and each animation frame. material
 * resolves material names, and compile turns action lines into scripts. The problem list is never
 * cleared here, so it collects results from every load call on the same instance, and callers read
 * problems() after loading.
 */
package net.lorletix.command.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.config.ConfigFile;
import net.lorletix.command.core.gui.Slots;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.requirement.RequirementList;
import net.lorletix.command.script.Script;
import net.lorletix.command.script.ScriptCompiler;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Parses a menu YAML file into a {@link MenuDefinition}.
 *
 * <pre>
 * title: "&6&lShop"
 * rows: 5
 * open-command: shop
 * open-permission: ldc.shop
 * open-sound: UI_BUTTON_CLICK
 * update-interval: 0
 *
 * filler:
 *   material: GRAY_STAINED_GLASS_PANE
 *   name: " "
 *   slots: border
 *
 * input-slots: 10-16,28-34     # optional
 *
 * open-actions:
 *   - join definition=main id=vote
 *
 * items:
 *   sword:
 *     slot: 10
 *     material: DIAMOND_SWORD
 *     name: "&bSword"
 *     lore:
 *       - "&7Price&8: &a{It.sword-price}"
 *     view-requirements:
 *       - '{It.has-sword:Boolean} == false :: string=You&8: &7None'
 *     states:
 *       - view-requirements:
 *           - '{It.has-sword:Boolean} == true'
 *         material: IRON_SWORD
 *         name: "&bIron sword"
 *     click-requirements:
 *       - '{Var.cp:Integer} >= {It.sword-price:Integer} :: string=&cNot enough&8!'
 *     click-sound: ENTITY_EXPERIENCE_ORB_PICKUP
 *     click-cooldown: 2s
 *     left:
 *       - cp math sub {Var.sword-price} scope=player
 *       - kit give sword player={Caller}
 *     shift-left:
 *       - cp math sub {Var.sword-price} scope=player
 *       - kit give sword player={Caller} amount=5
 *     right:
 *       - string=&7{It.sword-name} &8- &e{It.sword-price}
 *
 * navigation:
 *   previous: {slot: 36, material: ARROW, name: "&ePrevious"}
 *   next: {slot: 44}
 *   close: {}
 *   back: {}
 * </pre>
 */
public final class MenuLoader {

    private final CommandCore core;
    /**
     * Collects problems across all files this instance loads, because nothing in this class clears
     * it.
     */
    private final List<ScriptCompiler.Problem> problems = new ArrayList<>();

    public MenuLoader(CommandCore core) {
        this.core = core;
    }

    /**
     * Returns the live list itself, so the caller sees anything added by later load calls.
     */
    public List<ScriptCompiler.Problem> problems() {
        return problems;
    }

    public MenuDefinition load(ConfigFile file) {
        MenuDefinition menu = new MenuDefinition();
        menu.file = file.id();

        // The menu name is the part of the id after the last slash, minus a trailing .yml,
        // lowercased. For example, "menus/shop/Main.yml" becomes "Main.yml", then "Main", then
        // "main". Without a slash, lastIndexOf gives -1, so the whole id is used.
        String name = file.id().substring(file.id().lastIndexOf('/') + 1);
        if (name.endsWith(".yml")) name = name.substring(0, name.length() - 4);
        menu.name = name.toLowerCase(Locale.ROOT);

        menu.title = file.getString("title", "&8" + menu.name);
        // Clamped to 1 to 6 rows. For example, rows: 9 gives 6, rows: 0 gives 1, and a missing key
        // gives 3.
        menu.rows = Math.max(1, Math.min(6, file.getInt("rows", 3)));
        menu.openCommand = file.getString("open-command", null);
        menu.openPermission = file.getString("open-permission", null);
        menu.openSound = file.getString("open-sound", null);
        menu.closeSound = file.getString("close-sound", null);
        // Negative intervals become 0. The default comes from the global settings when the key is
        // absent.
        menu.updateInterval = Math.max(0, file.getInt("update-interval", core.settings().defaultMenuUpdateInterval()));
        menu.cancelClicks = file.getBool("cancel-clicks", true);
        menu.closeOnClick = file.getBool("close-on-click", false);
        menu.inputSlots = Slots.parse(file.getString("input-slots", ""), menu.rows);

        // The raw value is handed over unparsed, so RequirementList decides which shapes it
        // accepts. Its parse problems go into this loader's list.
        menu.openRequirements = RequirementList.parse(core, file.raw().get("open-requirements"),
                RequirementList.Mode.ALL, file.id(), menu.name, problems);

        // The path, such as "shop.open-actions", labels where any compile problem came from.
        menu.openActions = compile(file, menu.name + ".open-actions", file.getStringList("open-actions"));
        menu.closeActions = compile(file, menu.name + ".close-actions", file.getStringList("close-actions"));

        ConfigurationSection filler = file.section("filler");
        if (filler != null) {
            // A missing or unknown filler material becomes null here and, unlike item looks,
            // reports no problem.
            menu.fillerMaterial = material(filler.getString("material"), null);
            menu.fillerName = filler.getString("name", " ");
            String slots = filler.getString("slots", "border");
            menu.fillerSlots = Slots.parse(slots, menu.rows);
        }

        // Runs after rows is set, because item slot parsing and the range check in readItems
        // depend on it.
        readNavigation(file, menu);
        readItems(file, menu);
        return menu;
    }

    private void readNavigation(ConfigFile file, MenuDefinition menu) {
        ConfigurationSection nav = file.section("navigation");
        if (nav == null) return;

        // Fills the Navigation object the menu already holds. Only buttons with a sub-section are
        // written, and a missing slot becomes -1. The default materials are ARROW for previous and
        // next, BARRIER for close and OAK_DOOR for back.
        MenuDefinition.Navigation navigation = menu.navigation;
        ConfigurationSection previous = nav.getConfigurationSection("previous");
        if (previous != null) {
            navigation.previousSlot = previous.getInt("slot", -1);
            navigation.previousMaterial = material(previous.getString("material"), Material.ARROW);
            navigation.previousName = previous.getString("name", "");
        }
        ConfigurationSection next = nav.getConfigurationSection("next");
        if (next != null) {
            navigation.nextSlot = next.getInt("slot", -1);
            navigation.nextMaterial = material(next.getString("material"), Material.ARROW);
            navigation.nextName = next.getString("name", "");
        }
        ConfigurationSection close = nav.getConfigurationSection("close");
        if (close != null) {
            navigation.closeSlot = close.getInt("slot", -1);
            navigation.closeMaterial = material(close.getString("material"), Material.BARRIER);
            navigation.closeName = close.getString("name", "");
        }
        ConfigurationSection back = nav.getConfigurationSection("back");
        if (back != null) {
            navigation.backSlot = back.getInt("slot", -1);
            navigation.backMaterial = material(back.getString("material"), Material.OAK_DOOR);
            navigation.backName = back.getString("name", "");
        }
    }

    private void readItems(ConfigFile file, MenuDefinition menu) {
        ConfigurationSection items = file.section("items");
        if (items == null) return;

        // Only direct children are read. An entry whose value is not a section is skipped without
        // a report.
        for (String itemKey : items.getKeys(false)) {
            ConfigurationSection section = items.getConfigurationSection(itemKey);
            if (section == null) continue;

            MenuItemDefinition item = new MenuItemDefinition();
            item.key = itemKey;
            item.priority = section.getInt("priority", 0);

            String slotSpec = section.getString("slots", null);
            // "slots" takes precedence, and "slot" is read only when "slots" is absent.
            if (slotSpec == null && section.contains("slot")) slotSpec = section.getString("slot");
            item.slots = Slots.parse(slotSpec == null ? "" : slotSpec, menu.rows);

            // An item with no slots at all is reported and left out of the menu.
            if (item.slots.length == 0) {
                problems.add(new ScriptCompiler.Problem(file.id(),
                        menu.name + ".items." + itemKey, 0,
                        Msg.of("problem.no-slot"),
                        Msg.of("problem.no-slot-hint")));
                continue;
            }
            // Slots past the menu size are reported, but the item is still kept. The hint shows
            // the valid range, from 0 to size minus 1.
            for (int slot : item.slots) {
                if (slot >= menu.size()) {
                    problems.add(new ScriptCompiler.Problem(file.id(),
                            menu.name + ".items." + itemKey, 0,
                            Msg.of("problem.slot-outside", "slot", slot, "rows", menu.rows),
                            Msg.literal("0-" + (menu.size() - 1))));
                }
            }

            item.look = look(section, file, menu, itemKey);

            List<?> states = section.getList("states");
            if (states != null) {
                List<MenuItemDefinition.State> parsed = new ArrayList<>();
                for (Object raw : states) {
                    if (!(raw instanceof Map<?, ?> map)) continue;
                    // Each state map is wrapped in a temporary "__state" child section so that
                    // look can read it the same way as the item. The child is replaced on each
                    // pass, and entries that are not maps are skipped silently.
                    ConfigurationSection stateSection = section.createSection("__state", map);
                    MenuItemDefinition.Look stateLook = look(stateSection, file, menu, itemKey);
                    // View requirements are read from the raw map, not the wrapped section.
                    RequirementList view = RequirementList.parse(core,
                            map.get("view-requirements"), RequirementList.Mode.ALL,
                            file.id(), menu.name + ".items." + itemKey, problems);
                    parsed.add(new MenuItemDefinition.State(view, stateLook));
                }
                // Removes the temporary child so it does not stay in the item's section.
                section.set("__state", null);
                item.states = List.copyOf(parsed);
            }

            /* Animation frames: each map entry is parsed as a complete look
               of its own. */
            List<?> frames = section.getList("frames");
            // Frames use the same temporary-section technique under "__frame".
            if (frames != null) {
                List<MenuItemDefinition.Look> parsed = new ArrayList<>();
                for (Object raw : frames) {
                    if (!(raw instanceof Map<?, ?> map)) continue;
                    ConfigurationSection frameSection = section.createSection("__frame", map);
                    parsed.add(look(frameSection, file, menu, itemKey));
                }
                section.set("__frame", null);
                item.frames = List.copyOf(parsed);
                // At least 1, with a default of 5. For example, frame-interval: 0 becomes 1.
                item.frameInterval = Math.max(1, section.getInt("frame-interval", 5));
            }

            // These are item-level requirements, separate from the per-state view requirements
            // above.
            item.viewRequirements = RequirementList.parse(core, section.get("view-requirements"),
                    RequirementList.Mode.ALL, file.id(), menu.name + ".items." + itemKey, problems);
            item.clickRequirements = RequirementList.parse(core, section.get("click-requirements"),
                    RequirementList.Mode.ALL, file.id(), menu.name + ".items." + itemKey, problems);

            item.clickDeny = section.getString("click-deny");
            item.clickSound = section.getString("click-sound");
            // Falls back to 0 when the key is absent or TimeUtil cannot read the value.
            item.clickCooldownMillis = TimeUtil.millis(section.getString("click-cooldown", "0"), 0L);
            item.closeOnClick = section.getBoolean("close-on-click", false);

            // One script per click kind, under that kind's key. A missing list, or a compile that
            // yields an empty script, stores nothing, so a missing map entry means the click does
            // nothing.
            for (ClickKind kind : ClickKind.values()) {
                List<String> lines = section.getStringList(kind.key());
                if (!lines.isEmpty()) {
                    Script script = compile(file, menu.name + ".items." + itemKey + "." + kind.key(), lines);
                    if (!script.isEmpty()) item.clicks.put(kind, script);
                }
            }

            /* Dynamic sources depend on the licence limits. Without them an
               item that declares a source is reported and skipped. */
            if (core.license().limits().menuSources()) {
                // When the limits allow sources, the four source fields are copied, and
                // source-sort defaults to "none".
                item.source = section.getString("source");
                item.sourceValue = section.getString("source-value");
                item.sourceSort = section.getString("source-sort", "none");
                item.sourceFilter = section.getString("source-filter");
            } else if (section.getString("source") != null) {
                // Reports the feature as unavailable. The continue then drops the whole item
                // before it is added to menu.items.
                core.license().feature("Dynamic sources in GUIs", false);
                continue;
            }

            menu.items.add(item);
        }

        // Sorts by descending priority. For example, priorities 0, 5 and 2 end up in the order 5,
        // 2, 0.
        menu.items.sort((a, b) -> Integer.compare(b.priority, a.priority));
    }

    private MenuItemDefinition.Look look(ConfigurationSection section, ConfigFile file,
                                         MenuDefinition menu, String itemKey) {
        MenuItemDefinition.Look look = new MenuItemDefinition.Look();
        // A missing material defaults to "STONE". An unknown name is reported and also replaced
        // with STONE, so a look always has a material.
        String materialName = section.getString("material", "STONE");
        Material material = material(materialName, null);
        if (material == null) {
            problems.add(new ScriptCompiler.Problem(file.id(), menu.name + ".items." + itemKey, 0,
                    Msg.of("problem.unknown-material", "material", materialName),
                    Msg.literal("PAPER, DIAMOND, PLAYER_HEAD...")));
            material = Material.STONE;
        }
        look.material = material;
        look.name = section.getString("name", "");
        // Takes a copy of the lore, or an empty list when the key is missing.
        look.lore = List.copyOf(section.getStringList("lore"));
        // The amount is kept as a string and is not parsed here.
        look.amount = section.getString("amount", "1");
        look.glow = section.getBoolean("glow", false);
        look.modelData = section.getInt("model-data", 0);
        look.head = section.getString("head");
        // Attributes are hidden unless the file sets hide-attributes to false.
        look.hideAttributes = section.getBoolean("hide-attributes", true);
        return look;
    }

    /**
     * Null or blank input returns the fallback. Otherwise the name is trimmed, upper-cased and
     * passed to Material.matchMaterial, and no match also returns the fallback. For example, "
     * diamond_sword " becomes DIAMOND_SWORD.
     */
    private static Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) return fallback;
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return material == null ? fallback : material;
    }

    private Script compile(ConfigFile file, String path, List<String> lines) {
        // Missing or empty input returns Script.EMPTY without calling the compiler.
        if (lines == null || lines.isEmpty()) return Script.EMPTY;
        ScriptCompiler.Result result = core.compiler().compile("menu:" + path, file.id(), lines);
        problems.addAll(result.problems());
        // Problems are added even when compilation succeeds. A failed compile returns
        // Script.EMPTY, so the menu or item still loads without those actions.
        return result.ok() ? result.script() : Script.EMPTY;
    }
}
