package net.lorletix.command.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.junit.jupiter.api.Test;

/** Issue 9, job 5: the block actions, their options, undo and the size limit. */
class BlockEditTest extends PluginTest {

    /**
     * Runs the lines as Steve through /scmd test and returns what the last one told him. Edits over more than one chunk
     * are queued and painted on the next ticks, so a message line waits for them.
     */
    private String steve(String... lines) {
        String out = "";
        for (String line : lines) {
            if (line.startsWith("message")) run("wait 3");
            out = run("as Steve /scmd test " + line);
        }
        return String.join("\n", out.lines().filter(l -> l.startsWith("[Steve] ")).map(l -> l.substring(8)).toList());
    }

    @Test
    void shapesCopiesMovesAndUndoes() {
        run("join Steve op", "move Steve 100 64 100", "place Steve 5 64 5 oak_fence_gate");
        assertEquals("stone stone air", steve("fill: ~ ~ ~ ~2 ~2 ~2 stone",
                "message: {block:101,65,101} {block:~2,~2,~2} {block:~3,~,~}"));
        assertEquals("dirt", steve("replace: ~ ~ ~ ~2 ~2 ~2 stone dirt", "message: {block:101,65,101}"));
        // Hollow leaves the middle out, walls the floor too, the outline everything but the twelve edges.
        assertEquals("glass air | oak_planks oak_planks air | oak_log oak_log air",
                steve("hollow: 10 64 0 12 66 2 glass", "walls: 20 64 0 22 66 2 oak_planks",
                        "outline: 30 64 0 32 66 2 oak_log",
                        "message: {block:10,64,0} {block:11,65,1} | {block:20,64,0} {block:21,65,0} {block:21,64,1}"
                                + " | {block:30,64,0} {block:31,64,0} {block:31,65,0}"));
        assertEquals("glass glass air air | gold_block gold_block air",
                steve("cylinder: 0 70 0 2 3 glass", "sphere: 0 90 0 2 gold_block",
                        "message: {block:0,70,0} {block:2,72,0} {block:0,73,0} {block:2,70,2}"
                                + " | {block:0,92,0} {block:2,90,0} {block:2,92,0}"));
        assertEquals("true east", steve("blockdata: 5 64 5 open=true facing=east",
                "message: {blockstate:5,64,5,open} {blockstate:5,64,5,facing}"));
        assertEquals("false east", steve("blockstate: 5 64 5 toggle=open",
                "message: {blockstate:5,64,5,open} {blockstate:5,64,5,facing}"));
        assertEquals("glass glass", steve("copy: 10 64 0 12 66 2 house", "paste: 40 64 40 house",
                "message: {block:40,64,40} {block:42,66,42}"));
        // The move pastes first and clears the rest of the old box after.
        assertEquals("air oak_planks", steve("move: 20 64 0 22 66 2 0 0 5",
                "message: {block:20,64,0} {block:20,64,5}"));
        assertEquals("oak_planks oak_planks", steve("undo", "message: {block:20,64,0} {block:20,64,5}"));
        assertEquals("oak_planks air", steve("undo", "message: {block:20,64,0} {block:20,64,5}"));
        assertEquals("air", steve("undo: 2", "message: {block:42,66,42}"));
    }

    @Test
    void optionsKeepOnlyRotateAndAir() {
        run("join Steve op");
        // keep fills only air; only: with a bare material matches any state.
        assertEquals("dirt stone", steve("fill: 0 64 0 0 64 0 dirt", "fill: 0 64 0 1 64 0 stone keep",
                "message: {block:0,64,0} {block:1,64,0}"));
        assertEquals("gold_block stone", steve("fill: 0 64 0 1 64 0 gold_block only:dirt",
                "message: {block:0,64,0} {block:1,64,0}"));
        // A line running east turns to run south; air:false leaves what was there.
        assertEquals("gold_block stone dirt", steve("fill: 10 64 1 10 64 2 dirt", "copy: 0 64 0 2 64 0",
                "paste: 10 64 0 rotate:90 air:false", "message: {block:10,64,0} {block:10,64,1} {block:10,64,2}"));
        assertEquals("gold_block stone air", steve("paste: 10 64 0 rotate:-270",
                "message: {block:10,64,0} {block:10,64,1} {block:10,64,2}"));
        // Cave air counts as air for keep and for air:false.
        assertEquals("stone dirt", steve("fill: 0 80 0 0 80 0 cave_air", "fill: 0 80 0 0 80 0 stone keep",
                "fill: 5 80 0 5 80 0 dirt", "fill: 5 81 0 5 81 0 cave_air", "copy: 5 81 0 5 81 0 cave",
                "paste: 5 80 0 cave air:false", "message: {block:0,80,0} {block:5,80,0}"));
        steve("paste: 0 70 0 nothing", "fill: 0 64 0 1 64 0 stone bogus:1");
        String out = run("scmd errors");
        assertTrue(out.contains("The clipboard nothing is empty") && out.contains("Unknown option: bogus:1"), out);
    }

    @Test
    void oversizedEditsAreRefusedWithAMessage() throws Exception {
        String config = Files.readString(data("config.yml"));
        Files.writeString(data("config.yml"), config.replace("max-blocks: 500000", "max-blocks: 100")
                .replace("undo-history: 5", "undo-history: 2"));
        run("scmd reload", "join Steve op");
        assertEquals("Too many blocks: 125, at most 100.", steve("fill: 0 64 0 4 68 4 stone"));
        assertEquals("Too many blocks: 116, at most 100.", steve("cylinder: 0 64 0 3 4 stone"));
        assertEquals("Too many blocks: 203, at most 100.", steve("sphere: 0 64 0 3 stone"));
        assertEquals("Too many blocks: 125, at most 100.", steve("copy: 0 64 0 4 68 4"));
        assertEquals("air", steve("cylinder: 0 64 0 0 4 stone", "message: {block:0,64,0}"));
        assertTrue(run("scmd errors").contains("sphere: 203 blocks, at most 100"));
        // 100 blocks are allowed; only the last two edits can be undone.
        assertEquals("stone", steve("fill: 0 64 0 3 68 4 stone", "message: {block:3,68,4}"));
        assertEquals("stone stone", steve("fill: 0 64 0 0 64 0 dirt", "fill: 0 64 0 0 64 0 glass", "undo: 3",
                "message: {block:0,64,0} {block:3,68,4}"));
    }
}
