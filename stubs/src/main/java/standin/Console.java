// Stand-in server: the console lines (commands, and join/as/click/... that act for a player), shared by Main and StandIn.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Runs one console line on the tick thread. */
final class Console {

    /** What {@link #handle} returns for {@code stop}. */
    static final int STOP = -1;

    private final Host host;

    Console(Host host) {
        this.host = host;
    }

    /** Handles a line; returns the ticks to wait before the next line (0 mostly), or {@link #STOP}. */
    int handle(String line) {
        // Trailing spaces stay: "tab Steve /cmd " asks for the next argument.
        String text = line.stripLeading().replaceAll("[\\r\\n]+$", "");
        if (text.isBlank() || text.startsWith("#")) {
            return 0;
        }
        String[] words = text.strip().split(" +");
        try {
            return run(text, words);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Out.line("console", "Bad line (" + e.getMessage() + "): " + text);
        } catch (Throwable failure) {
            Logger.getLogger("server").log(Level.SEVERE, "Console line failed: " + text, failure);
        }
        return 0;
    }

    private int run(String text, String[] words) throws Exception {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "stop":
                return STOP;
            case "wait":
                return Math.max(0, Integer.parseInt(words[1]));
            case "join":
                join(words);
                return 0;
            case "tab":
                tab(words[1], rest(text, 2));
                return 0;
            default:
                break;
        }
        HostPlayer player;
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "quit":
            case "as":
            case "click":
            case "close":
            case "rename":
            case "break":
            case "place":
            case "interact":
            case "sign":
            case "move":
            case "inv":
            case "view":
                player = this.host.online(words[1]);
                if (player == null) {
                    Out.line("console", "No player named " + words[1] + " is online");
                    return 0;
                }
                break;
            default:
                this.host.typed(text);
                return 0;
        }
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "quit" -> this.host.quit(player);
            case "as" -> this.host.chat(player, rest(text, 2));
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left",
                    words.length > 4 ? Integer.parseInt(words[4]) : 0);
            case "close" -> player.close(InventoryCloseEvent.Reason.PLAYER);
            case "rename" -> rename(player, rest(text, 2));
            case "break" -> breakBlock(player, block(player, words));
            case "place" -> place(player, block(player, words), words.length > 5 ? words[5] : null);
            case "interact" -> interact(player, block(player, words));
            case "sign" -> sign(player, block(player, words), rest(text, 5));
            case "move" -> move(player, words);
            case "inv" -> inventory(player);
            default -> view(player);
        }
        return 0;
    }

    /** The text after the first {@code n} words. */
    private static String rest(String text, int n) {
        String left = text;
        for (int i = 0; i < n; i++) {
            int space = left.indexOf(' ');
            if (space < 0) {
                return "";
            }
            left = left.substring(space + 1).stripLeading();
        }
        return left;
    }

    private void join(String[] words) throws Exception {
        boolean op = false;
        Locale locale = Locale.US;
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            if (word.equalsIgnoreCase("op")) {
                op = true;
            } else {
                locale = Locale.forLanguageTag(word.replace('_', '-'));
            }
        }
        this.host.join(words[1], op, locale);
    }

    private void tab(String who, String partial) {
        CommandSender sender = who.equalsIgnoreCase("console") ? this.host.console() : this.host.online(who);
        if (sender == null) {
            Out.line("console", "No player named " + who + " is online");
            return;
        }
        List<String> suggestions = this.host.commands().complete(sender, partial);
        Out.line(who.equalsIgnoreCase("console") ? "console" : sender.getName(), "tab: " + suggestions);
    }

    private Block block(HostPlayer player, String[] words) {
        return player.getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                Integer.parseInt(words[4]));
    }

    private void breakBlock(HostPlayer player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        this.host.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // A break that goes through only turns the block to air, with no drops and no
            // BlockDropItemEvent, though Paper gives both when a survival break yields items.
            block.setType(Material.AIR);
        }
        Out.line(player.getName(), "break " + block.getX() + " " + block.getY() + " " + block.getZ()
                + (event.isCancelled() ? ": cancelled" : ": now " + block.getType()));
    }

    private void place(HostPlayer player, Block block, String name) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        Material material = name != null ? Material.matchMaterial(name)
                : hand.getType().isBlock() && !hand.getType().isAir() ? hand.getType() : Material.STONE;
        if (material == null || !material.isBlock()) {
            Out.line("console", "Not a block: " + name);
            return;
        }
        org.bukkit.block.data.BlockData before = block.getBlockData();
        block.setType(material);
        // The item in hand is never used up here, whereas the game takes one from a survival
        // player's stack when the place succeeds.
        BlockPlaceEvent event = new BlockPlaceEvent(block, player, true, EquipmentSlot.HAND);
        this.host.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            block.setBlockData(before, false);
        }
        Out.line(player.getName(), "place " + block.getX() + " " + block.getY() + " " + block.getZ()
                + (event.isCancelled() ? ": cancelled" : ": now " + block.getType()));
    }

    private void interact(HostPlayer player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand.isEmpty() ? null : hand, block, EquipmentSlot.HAND);
        // Only the event fires; no block or item use follows, where the game goes on to open,
        // toggle or use the block unless the event denies it.
        this.host.getPluginManager().callEvent(event);
    }

    private void sign(HostPlayer player, Block block, String text) {
        if (!block.getType().name().endsWith("_SIGN")) {
            block.setType(Material.OAK_SIGN);
        }
        List<Component> lines = new java.util.ArrayList<>();
        String[] given = text.split("\\|", -1);
        for (int i = 0; i < 4; i++) {
            lines.add(Component.text(i < given.length ? given[i] : ""));
        }
        SignChangeEvent event = new SignChangeEvent(block, player, lines, Side.FRONT);
        this.host.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            List<Component> stored = ((HostBlock) block).lines();
            for (int i = 0; i < 4; i++) {
                stored.set(i, event.lines().get(i));
            }
        }
    }

    private void move(HostPlayer player, String[] words) {
        World world = words.length > 5 ? this.host.getWorld(words[5]) : player.getWorld();
        if (world == null) {
            Out.line("console", "No world named " + words[5]);
            return;
        }
        Location from = player.getLocation();
        Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
        boolean moved = this.host.move(player, to, false);
        Out.line(player.getName(), moved ? "at " + Host.where(player.getLocation()) : "move cancelled");
    }

    private void inventory(HostPlayer player) {
        Inventory inventory = player.getInventory();
        Out.line(player.getName(), "inventory (held slot " + player.getInventory().getHeldItemSlot() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.isEmpty()) {
                Out.line(player.getName(), "  " + slot + ": " + Host.describe(item));
            }
        }
    }

    private void view(HostPlayer player) {
        InventoryView view = player.openView();
        if (view == null) {
            Out.line(player.getName(), "no menu open");
            return;
        }
        this.host.printView(player, view, "view", true);
        if (view.getCursor() != null) {
            Out.line(player.getName(), "  cursor: " + Host.describe(view.getCursor()));
        }
    }

    /** Types into the open anvil: PrepareAnvilEvent with the renamed item, then a click on the result slot. */
    private void rename(HostPlayer player, String text) {
        if (!(player.openView() instanceof HostView.Anvil anvil)) {
            Out.line(player.getName(), "no anvil open");
            return;
        }
        anvil.renameText(text);
        ItemStack first = anvil.getTopInventory().getFirstItem();
        ItemStack result = null;
        if (first != null) {
            result = first.clone();
            ItemMeta meta = result.getItemMeta();
            meta.displayName(Component.text(text));
            result.setItemMeta(meta);
        }
        PrepareAnvilEvent event = new PrepareAnvilEvent(anvil, result);
        this.host.getPluginManager().callEvent(event);
        anvil.getTopInventory().setResult(event.getResult());
        click(player, 2, "left", 0);
    }

    /** InventoryClickEvent on the open view; when not cancelled, the plain move of the click. */
    void click(HostPlayer player, int raw, String kind, int key) {
        HostView view = player.openView();
        if (view == null) {
            Out.line(player.getName(), "no menu open");
            return;
        }
        ClickType type = switch (kind.toLowerCase(Locale.ROOT)) {
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "middle" -> ClickType.MIDDLE;
            case "drop" -> ClickType.DROP;
            case "control-drop" -> ClickType.CONTROL_DROP;
            case "number-key" -> ClickType.NUMBER_KEY;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> ClickType.LEFT;
        };
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            Out.line("console", "No slot " + raw + " in this view (0-" + (view.countSlots() - 1) + ")");
            return;
        }
        ItemStack current = raw < 0 ? null : view.getItem(raw);
        InventoryAction action = action(player, type, raw, current, view.getCursor());
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type, action);
        this.host.getPluginManager().callEvent(event);
        Out.line(player.getName(), "click " + raw + " " + type + ": " + (event.isCancelled() ? "cancelled" : action));
        if (event.isCancelled() || player.openView() != view) {
            return;
        }
        move(player, view, raw, action, key);
        // Taking the anvil result empties both inputs and charges no levels here; the game takes
        // only as many of the second item as the repair used and costs experience outside
        // creative.
        if (view instanceof HostView.Anvil && raw == 2 && action == InventoryAction.PICKUP_ALL) {
            view.getTopInventory().setItem(0, null);
            view.getTopInventory().setItem(1, null);
        }
    }

    private static InventoryAction action(HostPlayer player, ClickType type, int raw, ItemStack current, ItemStack cursor) {
        boolean has = current != null && !current.isEmpty();
        boolean holding = cursor != null && !cursor.isEmpty();
        if (raw < 0) {
            return holding ? (type == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR)
                    : InventoryAction.NOTHING;
        }
        return switch (type) {
            case LEFT -> !has && !holding ? InventoryAction.NOTHING : !holding ? InventoryAction.PICKUP_ALL
                    : !has || current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT -> !has && !holding ? InventoryAction.NOTHING : !holding ? InventoryAction.PICKUP_HALF
                    : !has || current.isSimilar(cursor) ? InventoryAction.PLACE_ONE : InventoryAction.SWAP_WITH_CURSOR;
            case SHIFT_LEFT, SHIFT_RIGHT -> has ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
            case NUMBER_KEY -> InventoryAction.HOTBAR_SWAP;
            case DROP -> has ? InventoryAction.DROP_ONE_SLOT : InventoryAction.NOTHING;
            case CONTROL_DROP -> has ? InventoryAction.DROP_ALL_SLOT : InventoryAction.NOTHING;
            case MIDDLE -> has && player.getGameMode() == org.bukkit.GameMode.CREATIVE ? InventoryAction.CLONE_STACK
                    : InventoryAction.NOTHING;
            case DOUBLE_CLICK -> holding ? InventoryAction.COLLECT_TO_CURSOR : InventoryAction.NOTHING;
            default -> InventoryAction.UNKNOWN;
        };
    }

    /** The plain item move of a click that went through. */
    private void move(HostPlayer player, HostView view, int raw, InventoryAction action, int key) {
        ItemStack current = raw < 0 ? null : view.getItem(raw);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current == null ? null : current.clone());
                view.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                ItemStack half = current.clone();
                half.setAmount((current.getAmount() + 1) / 2);
                view.setCursor(half);
                current.setAmount(current.getAmount() - half.getAmount());
                view.setItem(raw, current.getAmount() > 0 ? current : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int max = cursor.getMaxStackSize();
                int there = current == null ? 0 : current.getAmount();
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), max - there);
                if (moved > 0) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount(there + moved);
                    view.setItem(raw, placed);
                    cursor.setAmount(cursor.getAmount() - moved);
                    view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                }
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                view.setCursor(current.clone());
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory target = raw < view.getTopInventory().getSize() ? view.getBottomInventory()
                        : view.getTopInventory();
                // Shift-clicks towards an anvil or the player's own crafting view move nothing
                // here; in the game an anvil takes the item into its input slots and the player's
                // own view moves it between hotbar and main storage.
                if (target.getType() == InventoryType.ANVIL || target.getType() == InventoryType.CRAFTING) {
                    return;
                }
                java.util.Map<Integer, ItemStack> left = target.addItem(current.clone());
                view.setItem(raw, left.isEmpty() ? null : left.get(0));
            }
            case HOTBAR_SWAP -> {
                ItemStack hotbar = player.getInventory().getItem(key);
                player.getInventory().setItem(key, current);
                view.setItem(raw, hotbar);
            }
            case DROP_ONE_SLOT, DROP_ALL_SLOT -> {
                ItemStack dropped = current.clone();
                dropped.setAmount(action == InventoryAction.DROP_ONE_SLOT ? 1 : current.getAmount());
                current.setAmount(current.getAmount() - dropped.getAmount());
                view.setItem(raw, current.getAmount() > 0 ? current : null);
                // Items dropped from a slot or the cursor go straight to dropItemNaturally with no
                // PlayerDropItemEvent, which Paper fires before a player's drop lands.
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
            case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
                ItemStack dropped = cursor.clone();
                dropped.setAmount(action == InventoryAction.DROP_ONE_CURSOR ? 1 : cursor.getAmount());
                cursor.setAmount(cursor.getAmount() - dropped.getAmount());
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                player.getWorld().dropItemNaturally(player.getLocation(), dropped);
            }
            case CLONE_STACK -> {
                ItemStack copy = current.clone();
                copy.setAmount(copy.getMaxStackSize());
                view.setCursor(copy);
            }
            case COLLECT_TO_CURSOR -> {
                for (int slot = 0; slot < view.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                    ItemStack item = view.getItem(slot);
                    if (item != null && item.isSimilar(cursor)) {
                        int taken = Math.min(item.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + taken);
                        item.setAmount(item.getAmount() - taken);
                        view.setItem(slot, item.getAmount() > 0 ? item : null);
                    }
                }
                view.setCursor(cursor);
            }
            default -> {
            }
        }
    }
}
