package net.lorletix.command.core.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.script.ExecContext;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;

/**
 * Block edits: shaped fills, cylinders, spheres, clipboards and per player undo,
 * painted chunk by chunk over game ticks.
 */
public final class BlockEdit {

    private final CommandCore core;

    /** Jobs waiting their turn, started from the head. */
    private final Deque<Job> queue = new ArrayDeque<>();

    /** Per player undo stacks, bounded, newest first. */
    private final Map<String, Deque<Snapshot>> history = new ConcurrentHashMap<>();

    /** Per player named clipboards. */
    private final Map<String, Map<String, Clip>> clipboards = new ConcurrentHashMap<>();

    public BlockEdit(CommandCore core) {
        this.core = core;
    }

    /** A cuboid with its corners ordered lowest first. */
    public record Box(World world, int x1, int y1, int z1, int x2, int y2, int z2) {
        public static Box of(World world, int ax, int ay, int az, int bx, int by, int bz) {
            return new Box(world,
                    Math.min(ax, bx), Math.min(ay, by), Math.min(az, bz),
                    Math.max(ax, bx), Math.max(ay, by), Math.max(az, bz));
        }
        public long volume() {
            // The long cast keeps large boxes from overflowing int: 1000 by 1000 by 3000 is three
            // billion.
            return (long) (x2 - x1 + 1) * (y2 - y1 + 1) * (z2 - z1 + 1);
        }
        public int width()  { return x2 - x1 + 1; }
        public int height() { return y2 - y1 + 1; }
        public int length() { return z2 - z1 + 1; }
    }

    public enum Shape { SOLID, HOLLOW, WALLS, OUTLINE }

    /** The modifiers every edit shares. */
    public static final class Options {
        /** Only replace blocks matching this. */
        public BlockData only;
        /**
         * When true, only is matched by material alone, ignoring block states.
         */
        public boolean onlyMaterial;
        /** Only fill where it is air. */
        public boolean keep;
        /** Put the block down with physics. */
        public boolean physics;
        /** Leave air blocks out when pasting. */
        public boolean skipAir;
        /** Rotation of the clipboard in degrees, applied in quarter turns. */
        public int rotate;
        /** Most blocks painted at once before the job is queued; the global setting when not positive. */
        public int perTick;
    }

    /** A copied cuboid, remembered relative to its corner. */
    public record Clip(int width, int height, int length, BlockData[] data) {
        public BlockData at(int x, int y, int z) {
            // The index runs x fastest, then z, then y, the order copy reads in. For width 4 and
            // length 3, at(1, 2, 1) is (2 * 3 + 1) * 4 + 1 = 29.
            return data[(y * length + z) * width + x];
        }
        public int volume() { return width * height * length;}
    }

    private record Snapshot(World world, long[] positions, BlockData[] before, String label) {}

    /** Fill a cuboid to a shape. Returns the number changed, or {@code -1} when it
     *  is bigger than the block limit, refused before a single block is touched
     *  rather than half-filled and only then noticed. */
    public long fill(ExecContext ctx, Box box, Shape shape, BlockData data, Options o) {
        long[] positions = positions(box, shape, maxBlocks());
        if (positions == null) {
            refuse(ctx, "fill", box.volume());
            return -1;
        }
        return submit(ctx, box.world(), positions, index -> data, o, "fill");
    }

    public long cylinder(ExecContext ctx, World world, int cx, int cy, int cz,
                         double radius, int height, BlockData data, Options options) {
        // A positive height goes up from cy and a negative one comes down to it: height -3 at cy
        // 10 covers 8 to 10. Height 0 gives an empty range, so nothing changes and 0 is returned.
        int y0 = height >= 0 ? cy : cy + height + 1;
        int y1 = height >= 0 ? cy + height - 1 : cy;
        long[] positions = round(cx, cy, cz, radius, y0, y1, false, maxBlocks());
        if (positions == null) {
            if (radius > 0) refuse(ctx, "cylinder", (long) Math.ceil(Math.PI * radius * radius) * (y1 - y0 + 1));
            return -1;
        }
        return submit(ctx, world, positions, index -> data, options, "cylinder");
    }

    public long sphere(ExecContext ctx, World world, int cx, int cy, int cz,
                       double radius, BlockData data, Options options) {
        int r = (int) Math.ceil(radius);
        long[] positions = round(cx, cy, cz, radius, cy - r, cy + r, true, maxBlocks());
        if (positions == null) {
            if (radius > 0) refuse(ctx, "sphere", (long) Math.ceil(Math.PI * radius * radius) * (2L * r + 1));
            return -1;
        }
        return submit(ctx, world, positions, index -> data, options, "sphere");
    }

    /**
     * Copy a cuboid into a named clipboard, reading on the current thread.<br>
     *     For a box spanning regions, see {@link #copyAcrossRegions}.
     */
    public Clip copy(ExecContext ctx, Box box, String name) {
        long volume = box.volume();
        if (volume > maxBlocks()) {
            refuse(ctx, "copy", volume);
            return null;
        }
        BlockData[] data = new BlockData[(int) volume];
        int i = 0;
        for (int y = box.y1(); y <= box.y2(); y++)
            for (int z = box.z1(); z <= box.z2(); z++)
                for (int x = box.x1(); x <= box.x2(); x++)
                    data[i++] = box.world().getBlockAt(x, y, z).getBlockData();
        Clip clip = new Clip(box.width(), box.height(), box.length(), data);
        clipboards.computeIfAbsent(owner(ctx), k -> new ConcurrentHashMap<>()).put(clean(name), clip);
        return clip;
    }

    public Clip clipboard(ExecContext ctx, String name) {
        Map<String, Clip> mine = clipboards.get(owner(ctx));
        return mine == null ? null : mine.get(clean(name));
    }

    /**
     * True when this thread currently owns every chunk the box touches.
     */
    public boolean ownsAll(Box box) {
        // Without Folia there is one main thread, which owns every chunk.
        if (!core.scheduler().isFolia()) return true;
        // Shifting by 4 gives chunk coordinates, rounding down for negatives: x -1 is in chunk -1.
        return Bukkit.isOwnedByCurrentRegion(box.world(),
        box.x1() >> 4, box.z1() >> 4, box.x2() >> 4, box.z2() >> 4);
    }

    /**
     * Gather a copy that lives in more than one region.
     *
     * <p>Each chunk is read on its own owner's thread, and stored at its own
     * coordinates in the clip, so the result is packed in the same order as the
     * single thread copy. {@code done} runs on a region thread once they all
     * arrive, with the clip, or {@code null} when a chunk could not be read.
     * Returns {@code false} when the box is too big.</p>
     */
    public boolean copyAcrossRegions(ExecContext ctx, Box box, String name,
                                     Consumer<Clip> done) {
        long volume = box.volume();
        if (volume > maxBlocks()) {
            refuse(ctx, "copy", volume);
            return false;
        }
        final int w = box.width(), h = box.height(), l = box.length();
        final BlockData[] data = new BlockData[(int) volume];
        final String owner = owner(ctx);
        final String key = clean(name);

        List<int[]> chunks = new ArrayList<>();
        for (int cx = box.x1() >> 4; cx <= box.x2() >> 4; cx++)
            for (int cz = box.z1() >> 4; cz <= box.z2() >> 4; cz++)
                chunks.add(new int[]{cx, cz});

        AtomicInteger left = new AtomicInteger(chunks.size());
        AtomicBoolean broken = new AtomicBoolean();
        for (int[] chunk : chunks) {
            final int ax = Math.max(box.x1(), chunk[0] << 4);
            final int bx = Math.min(box.x2(), (chunk[0] << 4) + 15);
            final int az = Math.max(box.z1(), chunk[1] << 4);
            final int bz = Math.min(box.z2(), (chunk[1] << 4) + 15);
            Location where = new Location(box.world(), ax, box.y1(), az);
            core.scheduler().region(where, () -> {
                try {
                    for (int y = box.y1(); y <= box.y2(); y++)
                        for (int z = az; z <= bz; z++)
                            for (int x = ax; x <= bx; x++)
                                data[((y - box.y1()) * l + (z - box.z1())) * w + (x - box.x1())] =
                                        box.world().getBlockAt(x, y, z).getBlockData();
                } catch (RuntimeException e) {
                    broken.set(true);
                    core.errors().note("copy", Msg.of(
                            "note.column-unreadable", "x", chunk[0], "z", chunk[1], "error", String.valueOf(e.getMessage())));
                } finally {
                    // The finally block counts every chunk, failed or not, so exactly the last one
                    // to finish builds the clip and calls done, on its own region thread.
                    if (left.decrementAndGet() == 0) {
                        Clip clip = broken.get() ? null : new Clip(w, h, l, data);
                        if (clip != null)
                            clipboards.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(key, clip);
                        done.accept(clip);
                    }
                }
            });
        }
        // True means the reads were scheduled, not that they have finished.
        return true;
    }

    /**
     * Place a clipboard with its lowest corner at this point.
     *
     * <p>Rotation is in quarter turns, about the vertical axis, the only turn
     * that still fits the cuboid it started in. Each block's state turns
     * clockwise with it.</p>
     */
    public long paste(ExecContext ctx, World world, int x, int y, int z, Clip clip, Options o) {
        // Any angle folds into 0..3 quarter turns, rounding down: -90 gives 3, 45 gives 0 and 450
        // gives 1.
        final int turns = ((o.rotate % 360) + 360) % 360 / 90;
        final List<Long> positions = new ArrayList<>(clip.volume());
        final List<BlockData> datas = new ArrayList<>(clip.volume());
        for (int dy = 0; dy < clip.height(); dy++)
            for (int dz = 0; dz < clip.length(); dz++)
                for (int dx = 0; dx < clip.width(); dx++) {
                    BlockData data = clip.at(dx, dy, dz);
                    if (o.skipAir && data.getMaterial().isAir()) continue;

                    int nx = dx, nz = dz;
                    for (int i = 0; i < turns; i++) {
                        int previous = nx;
                        // A quarter turn maps (x, z) to (length - 1 - z, x), with
                        // the span swapping on odd turns so the box stays inside.
                        nx = (i % 2 == 0 ? clip.length() : clip.width()) - 1 - nz;
                        nz = previous;
                    }
                    BlockData turned = data;
                    if (turns > 0) {
                        // The clone leaves the clipboard's own data unturned, so the clipboard can
                        // be pasted again.
                        turned = data.clone();
                        for (int i = 0; i < turns; i++) turned.rotate(rotation());
                    }
                    positions.add(pack(x + nx, y + dy, z + nz));
                    datas.add(turned);
                }
        long[] array = new long[positions.size()];
        BlockData[] arrayData = new BlockData[datas.size()];
        for (int i = 0; i < array.length; i++) { array[i] = positions.get(i); arrayData[i] = datas.get(i); }
        return submit(ctx, world, array, index -> arrayData[index], o, "paste");
    }

    public long move(ExecContext ctx, Box box, int dx, int dy, int dz, Options o) {
        // The copy goes into the player's clipboard named __move__, replacing whatever was there.
        Clip clip = copy(ctx, box, "__move__");
        if (clip == null) return -1;
        return placeMoved(ctx, box, dx, dy, dz, o, clip);
    }

    public long placeMoved(ExecContext ctx, Box box, int dx, int dy, int dz, Options o, Clip clip) {
        // Only physics and the per tick count carry over; keep, only, skip air and rotation do not
        // shape the moved copy.
        Options place = new Options();
        place.physics = o.physics;
        place.perTick = o.perTick;
        long placed = paste(ctx, box.world(), box.x1() + dx, box.y1() + dy, box.z1() + dz, clip, place);
        if (placed < 0) return -1;

        Box destination = Box.of(box.world(), box.x1() + dx, box.y1() + dy, box.z1() + dz,
                box.x2() + dx, box.y2() + dy, box.z2() + dz);
        // Source cells that the destination also covers were just pasted over, so only the rest
        // are cleared to air.
        List<Long> behind = new ArrayList<>();
        for (int y = box.y1(); y <= box.y2(); y++)
            for (int z = box.z1(); z <= box.z2(); z++)
                for (int x = box.x1(); x <= box.x2(); x++)
                    if (x < destination.x1() || x > destination.x2()
                            || y < destination.y1() || y > destination.y2()
                            || z < destination.z1() || z > destination.z2())
                        behind.add(pack(x, y, z));
        if (!behind.isEmpty()) {
            long[] array = new long[behind.size()];
            for (int i = 0; i < array.length; i++) array[i] = behind.get(i);
            BlockData air = Material.AIR.createBlockData();
            // The clear uses the caller's own options, so keep and only filter it. It is a
            // separate job and a separate undo entry from the paste.
            submit(ctx, box.world(), array, index -> air, o, "move-clear");
        }
        return placed;
    }

    /**
     * Put back the last {@code n} edits this player made.
     * The history is kept in memory only, not on disk.
     */
    public int undo(ExecContext ctx, int n) {
        Deque<Snapshot> mine = history.get(owner(ctx));
        if (mine == null || mine.isEmpty()) return 0;
        int done = 0;
        for (int i = 0; i < n && !mine.isEmpty(); i++) {
            // Newest first, so several undos unwind edits in reverse order.
            Snapshot snapshot;
            synchronized (mine) { snapshot = mine.pollFirst(); }
            // No label, so the undo itself is not recorded.
            Options o = new Options();
            // Fresh options carry no keep or only filter and no physics, so every recorded block
            // is put back as it was.
            submit(ctx, snapshot.world(), snapshot.positions(), index -> snapshot.before()[index], o, null);
            done++;
        }
        return done;
    }

    /** The positions a shape covers, or {@code null} when the area is too large. */
    static long[] positions(Box box, Shape shape, long max) {
        long volume = box.volume();
        if (volume > max) return null;
        // The starting capacity is capped so a large box does not preallocate its whole volume.
        List<Long> out = new ArrayList<>((int) Math.min(volume, 1 << 20));
        for (int y = box.y1(); y <= box.y2(); y++) {
            boolean edgeY = y == box.y1() || y == box.y2();
            for (int z = box.z1(); z <= box.z2(); z++) {
                boolean edgeZ = z == box.z1() || z == box.z2();
                for (int x = box.x1(); x <= box.x2(); x++) {
                    boolean edgeX = x == box.x1() || x == box.x2();
                    int edges = (edgeX ? 1 : 0) + (edgeY ? 1 : 0) + (edgeZ ? 1 : 0);
                    // In a 3 by 3 by 3 box SOLID takes 27 cells, HOLLOW 26, WALLS 24 with no floor
                    // or ceiling, and OUTLINE 20, the eight corners and the twelve edge middles.
                    boolean wanted = switch (shape) {
                        case SOLID -> true;
                        case HOLLOW -> edges >= 1;
                        case WALLS -> edgeX || edgeZ;
                        case OUTLINE -> edges >= 2;
                    };
                    if (wanted) out.add(pack(x, y, z));
                }
            }
        }
        return toArray(out);
    }

    static long[] round(int cx, int cy, int cz, double radius, int y0, int y1, boolean sphere, long max) {
        // A radius of zero or less gives null, which callers report as -1, the same as an oversize
        // shape.
        if (radius <= 0) return null;
        // Pi r squared per layer times the layer count is a cheap estimate used to refuse a huge
        // shape before looping; the real count is checked again below.
        long estimate = (long) (Math.ceil(Math.PI * radius * radius)) * (y1 - y0 + 1);
        if (estimate > max) return null;
        List<Long> out = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int y = y0; y <= y1; y++) {
            double layerRadius = radius;
            if (sphere) {
                double dy = y - cy;
                double thin = radius * radius - dy * dy;
                // Layers further than the radius from the centre lie outside the sphere.
                if (thin < 0) continue;
                layerRadius = Math.sqrt(thin);
            }
            // The extra half block takes in cells whose centre lies within half a block of the
            // circle. Radius 1 gives an edge of 2.25, so all nine cells of the 3 by 3 square are
            // in.
            double edge = (layerRadius + 0.5) * (layerRadius + 0.5);
            for (int dz = -r; dz <= r; dz++)
                for (int dx = -r; dx <= r; dx++)
                    if (dx * dx + dz * dz <= edge) out.add(pack(cx + dx, y, cz + dz));
            }
        if (out.size() > max) return null;
        return toArray(out);
    }

    private static final class Job {

        World world;
        long[] positions;
        Painter painter;
        Options options;
        String label;
        String owner;
        int cursor;
        /** What was here before, kept only when the job is worth undoing. */
        BlockData[] before;
        /** Position indexes grouped by chunk, each group painted on its own region thread. */
        List<int[]> groups;
        int group;
    }

    /** Gives the block for a position, by its index in the job. */
    private interface Painter { BlockData at(int index); }

    private long submit(ExecContext ctx, World world, long[] positions, Painter painter, Options o, String label) {
        if (positions.length == 0) return 0;
        if (positions.length > maxBlocks()) {
            refuse(ctx, label, positions.length);
            return -1;
        }
        Job job = new Job();
        job.world = world;
        job.positions = positions;
        job.painter = painter;
        job.options = o;
        job.label = label;
        job.owner = owner(ctx);
        // Undo data is kept only for labelled jobs within the undo limit. Larger jobs still run
        // but cannot be undone.
        job.before = label != null && positions.length <= undoMaxBlocks()
                ? new BlockData[positions.length] : null;
        job.groups = byChunk(positions);

        long head = positions[job.groups.get(0)[0]];
        // A job is painted straight away only when it is one chunk, within the per tick count, and
        // the current thread already owns that chunk; everything else waits for tick.
        if (job.groups.size() == 1 && positions.length <= perTick(o)
                && core.scheduler().onGameThread(new Location(world, unpackX(head), unpackY(head), unpackZ(head)))) {
            // One chunk, small, and already on its thread. We paint it now.
            paint(job, job.groups.get(0));
            finish(job);
            return positions.length;
        }
        // The queue is shared across threads, so every access to it locks it.
        synchronized (queue) { queue.addLast(job); }
        // The count returned is the number of positions submitted, before the keep and only
        // filters skip any.
        return positions.length;
    }

    public void tick() {
        int budget = core.settings().blocksPerTick();
        while (budget > 0) {
            Job job;
            synchronized (queue) { job = queue.peekFirst(); }
            if (job == null) return;
            // A job leaves the queue only on the visit after its last group was handed out, and
            // only then is it recorded for undo.
            if (job.group >= job.groups.size()) {
                synchronized (queue) { queue.pollFirst(); }
                finish(job);
                continue;
            }
            // The group counter advances here, on the ticking thread, while the painting itself
            // runs later on the region thread of the group's first position.
            int[] group = job.groups.get(job.group++);
            // A group is never split, so a group larger than what is left still runs whole and
            // drives the budget below zero, ending this tick.
            budget -= group.length;
            long first = job.positions[group[0]];
            Location where = new Location(job.world,
                    unpackX(first), unpackY(first), unpackZ(first));
            core.scheduler().region(where, () -> paint(job, group));
        }
    }

    private void paint(Job job, int[] group) {
        Options o = job.options;
        for (int index : group) {
            long p = job.positions[index];
            Block block = job.world.getBlockAt(unpackX(p), unpackY(p), unpackZ(p));
            if (o.keep && !block.getType().isAir()) continue;
            if (o.only != null && !matches(block, o)) continue;
            // Only blocks actually replaced get a before entry. Skipped ones stay null, and undo
            // passes over them because a null block is never set.
            if (job.before != null) job.before[index] = block.getBlockData();
            BlockData data = job.painter.at(index);
            if (data != null) block.setBlockData(data, o.physics);
        }
    }

    private boolean matches(Block block, Options o) {
        return o.onlyMaterial
                ? block.getType() == o.only.getMaterial()
                : block.getBlockData().matches(o.only);
    }

    private void finish(Job job) {
        // Only labelled jobs small enough to snapshot are recorded for undo.
        if (job.before == null || job.label == null) return;
        Deque<Snapshot> mine = history.computeIfAbsent(job.owner, k -> new ArrayDeque<>());
        synchronized (mine) {
            // The newest goes in front, and anything beyond the history limit is dropped from the
            // old end.
            mine.addFirst(new Snapshot(job.world, job.positions, job.before, job.label));
            while (mine.size() > core.settings().blocksUndoHistory()) mine.pollLast();
        }
    }

    /** Group positions by chunk, so that each batch is one region, and one thread. */
    private static List<int[]> byChunk(long[] positions) {
        Map<Long, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < positions.length; i++) {
            long p = positions[i];
            // Chunk x fills the high half and chunk z is XORed into the low half. A negative chunk
            // z also flips the high half, but its low half then has the top bit set, which no
            // positive chunk z has, so keys stay distinct. The linked map keeps groups in the
            // order their first position was seen.
            long key = ((long) (unpackX(p) >> 4)) << 32 ^ (unpackZ(p) >> 4);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        List<int[]> out = new ArrayList<>(groups.size());
        for (List<Integer> g : groups.values()) {
            int[] array = new int[g.size()];
            for (int i = 0; i < array.length; i++) array[i] = g.get(i);
            out.add(array);
        }
        return out;
    }

    private void refuse(ExecContext ctx, String label, long asked) {
        ctx.core().errors().note("blocks", Msg.of(
                "note.too-many-blocks", "what", label == null ? Msg.of("note.operation") : label, "asked", asked, "max", maxBlocks()));
        ctx.core().messages().send(ctx.actor(), "blocks.too-big",
                "asked", String.valueOf(asked), "max", String.valueOf(maxBlocks()));
    }

    private long maxBlocks() { return core.settings().blocksMax(); }
    private int undoMaxBlocks() { return core.settings().blocksUndoMax(); }
    private int perTick(Options o) { return o != null && o.perTick > 0 ? o.perTick : core.settings().blocksPerTick(); }

    private static String owner(ExecContext ctx) {
        // Every sender that is not a player shares the one CONSOLE history and clipboard set.
        return ctx.hasPlayer() ? ctx.player().getUniqueId().toString() : "CONSOLE";
    }
    private static String clean(String name) {
        // Names are matched trimmed and in lower case, and a blank name means "default".
        return name == null || name.isBlank() ? "default" : name.trim().toLowerCase(Locale.ROOT);
    }
    private static long[] toArray(List<Long> list) {
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
    private static StructureRotation rotation() {
            return StructureRotation.CLOCKWISE_90;
        }

    /* One <code>long</code> per position: <code>x</code> in the top twenty six bits,
     *  <code>z</code> in the next twenty six, and <code>y</code>, offset by 2048, in the low twelve.
     */
    public static long pack(int x, int y, int z) {
        // x sits in the top 26 bits and z in the 26 below it, each masked so a negative keeps its
        // two's complement low bits; y is shifted by 2048 into 12 bits, so y must lie in
        // -2048..2047 and x and z in -33554432..33554431. For example, pack(-1, 64, 5) stores all
        // ones over x, 5 over z and 2112 in the low bits.
        return (((long) (x & 0x3FFFFFF)) << 38)
                | (((long) (z & 0x3FFFFFF)) << 12)
                | ((y + 2048) & 0xFFFL);
    }
    /**
     * The arithmetic right shift brings back the sign of the 26-bit x, so -1 unpacks as -1.
     */
    public static int unpackX(long p) { return (int) (p << 0 >> 38); }
    /**
     * Shifting z to the top first lets the same arithmetic shift restore its sign.
     */
    public static int unpackZ(long p) { return (int) (p << 26 >> 38); }
    public static int unpackY(long p) { return (int) (p & 0xFFFL) - 2048; }

    /** The block a spelling names, bare or namespaced, or {@code null} when it is
     *  neither. */
    public static BlockData parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String name = raw.trim().toLowerCase(Locale.ROOT);
        // A bare name gets the minecraft namespace. A colon that appears only after the first
        // bracket belongs to the state, not a namespace, so "oak_stairs[facing=east]" becomes
        // "minecraft:oak_stairs[facing=east]".
        if (!name.contains(":") || (name.indexOf('[') >= 0 && name.indexOf('[') < name.indexOf(':'))) name = "minecraft:" + name;
        try {
            return Bukkit.createBlockData(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The value of one property in a block's spelling, or {@code null}. */
    public static String valueOf(String asString, String key) {
        int open = asString.indexOf('[');
        if (open < 0) return null;
        // The spelling is expected to end in the closing bracket, which is cut off here. For
        // "minecraft:oak_stairs[facing=east,half=top]" and key half this gives "top".
        for (String part : asString.substring(open + 1, asString.length() - 1).split(",")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].trim().equals(key)) return pair[1].trim();
        }
        return null;
    }

    /** A spelling with one property replaced, or added when it is missing. */
    public static String replaceState(String asString, String key, String value) {
        int open = asString.indexOf('[');
        if (open < 0) return asString + "[" + key + "=" + value + "]";
        String name = asString.substring(0, open);
        String[] props = asString.substring(open + 1, asString.length() - 1).split(",");
        StringBuilder out = new StringBuilder(name).append('[');
        boolean placed = false;
        for (int i = 0; i < props.length; i++) {
            String[] pair = props[i].split("=", 2);
            String k = pair[0].trim();
            if (i > 0) out.append(',');
            if (k.equals(key)) {
                placed = true;
                out.append(k).append('=').append(value);
            } else {
                out.append(props[i].trim());
            }
        }
        // A missing key goes at the end, after a comma when there were already properties.
        if (!placed) out.append(props.length > 0 ? "," : "").append(key).append('=').append(value);
        return out.append(']').toString();
    }

    /** Whether a spec names a bare material, with no block state in brackets. */
    public static boolean materialOnly(String raw) {
        return raw != null && raw.indexOf('[') < 0;
    }
}
