// Stand-in for Paper's API: sounds (a subset).
package org.bukkit;

public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_SNARE("block.note_block.snare"),
    BLOCK_NOTE_BLOCK_BASEDRUM("block.note_block.basedrum"),
    BLOCK_NOTE_BLOCK_XYLOPHONE("block.note_block.xylophone"),
    BLOCK_NOTE_BLOCK_COW_BELL("block.note_block.cow_bell"),
    BLOCK_NOTE_BLOCK_BIT("block.note_block.bit"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_LEVER_CLICK("block.lever.click"),
    BLOCK_STONE_BUTTON_CLICK_ON("block.stone_button.click_on"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_BEACON_DEACTIVATE("block.beacon.deactivate"),
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    BLOCK_PORTAL_TRAVEL("block.portal.travel"),
    BLOCK_ENCHANTMENT_TABLE_USE("block.enchantment_table.use"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    UI_LOOM_TAKE_RESULT("ui.loom.take_result"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_PLAYER_HURT("entity.player.hurt"),
    ENTITY_PLAYER_BURP("entity.player.burp"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_VILLAGER_TRADE("entity.villager.trade"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_FIREWORK_ROCKET_BLAST("entity.firework_rocket.blast"),
    ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    ENTITY_CAT_AMBIENT("entity.cat.ambient"),
    ENTITY_CHICKEN_EGG("entity.chicken.egg"),
    ENTITY_ZOMBIE_AMBIENT("entity.zombie.ambient"),
    ENTITY_ILLUSIONER_CAST_SPELL("entity.illusioner.cast_spell"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    ITEM_TOTEM_USE("item.totem.use"),
    ITEM_ARMOR_EQUIP_GENERIC("item.armor.equip_generic"),
    MUSIC_DISC_CAT("music_disc.cat");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return this.key;
    }
}
