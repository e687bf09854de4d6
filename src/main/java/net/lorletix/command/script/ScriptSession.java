package net.lorletix.command.script;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.lorletix.command.CommandCore;
import net.lorletix.command.action.Action;
import net.lorletix.command.action.ActionResult;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.TimeUtil;
import net.lorletix.command.core.util.Items;

import org.bukkit.entity.Player;

/**
 * One running execution of a compiled {@link Script}.
 *
 * <p>The interpreter is iterative: a script is a flat step list walked with a
 * program counter, and loops + functions keep their own frame stacks, so deeply
 * recursive scripts cannot overflow the JVM stack. When a WAIT step fires, the
 * session reschedules itself and unwinds.
 */
public final class ScriptSession {

    /** Live state of one loop. */
    private static final class LoopFrame {
        /**
         * Program counter of the loop's opening step. WHILE compares it with pc to tell a re-entry
         * through WHILE_END from a fresh entry.
         */
        final int head;
        final int bodyStart;
        long remaining;
        long iteration;
        List<String> items;
        int index;
        String variable;

        LoopFrame(int head, int bodyStart) {
            this.head = head;
            this.bodyStart = bodyStart;
        }
    }

    /** Saved state of the caller when entering a function, with the caller's number of open loops. */
    private record CallFrame(Script script, int returnTo, ExecContext caller, int loopDepth) {}

    private final CommandCore core;
    private final ExecContext context;

    /**
     * Atomic because slices run on both async and actor threads, and game-thread hops add to it
     * outside a slice.
     */
    private final AtomicLong busyNanos = new AtomicLong();
    /**
     * Zero means no slice is open. closeSlice resets it, so a slice is only credited once.
     */
    private volatile long sliceStarted;

    private Script script;
    private ExecContext current;
    private int pc;
    private int executed;
    private boolean async;
    private boolean debug;

    private final AtomicBoolean finished = new AtomicBoolean();
    private final Deque<LoopFrame> loops = new ArrayDeque<>();
    private final Deque<CallFrame> calls = new ArrayDeque<>();
    private final List<String> trace = new ArrayList<>();
    private Runnable onFinish;
    private Runnable onError;
    private volatile boolean failed;

    /**
     * The root context gets the session bound here and is kept as context. current moves to
     * function contexts during calls.
     */
    public ScriptSession(CommandCore core, Script script, ExecContext context) {
        this.core = core;
        this.script = script;
        this.context = context;
        this.current = context;
        context.session(this);
    }

    /** Callback run once when the session ends, success or failure. */
    public ScriptSession onFinish(Runnable callback) {
        this.onFinish = callback;
        return this;
    }

    /** Callback run on the owning actor's thread if the script fails. */
    public ScriptSession onError(Runnable callback) {
        this.onError = callback;
        return this;
    }

    /** Begins the first execution slice and accounts its busy time. */
    void runFirstSlice() {
        sliceStarted = System.nanoTime();
        try {
            run();
        } finally {
            closeSlice();
        }
    }

    /** Records a step-by-step trace. */
    public ScriptSession debug(boolean value) {
        this.debug = value;
        return this;
    }

    /** The trace collected so far, if debugging was enabled. */
    public List<String> trace() {
        return trace;
    }

    public ExecContext context() {
        return current;
    }

    public boolean finished() {
        return finished.get();
    }

    /** Where execution currently is, for error reports. */
    public String where() {
        return script.where(pc);
    }

    /** Runs steps until the script ends or suspends. Hot path. */
    public void run() {
        // A finished session stays finished, so a late resume or scheduled slice does nothing.
        if (finished.get()) return;
        int maxSteps = core.settings().maxSteps();
        while (!finished.get()) {
            // A pc outside the step list is a normal end. Inside a function it returns to the
            // caller, and at top level it finishes the session successfully.
            if (pc < 0 || pc >= script.size()) {
                if (!popCall()) {
                    finish(true);
                    return;
                }
                continue;
            }
            // executed is never reset, so maxSteps bounds the whole session across waits, async
            // hops and function calls, not just one slice.
            if (++executed > maxSteps) {
                limitReached();
                return;
            }
            Step step = script.step(pc);
            if (debug) recordTrace(step);
            switch (step.op()) {
                case ACTION -> {
                    Boolean carry = runAction(step);
                    // Null means another slice was scheduled or an external resume is expected, so
                    // this slice unwinds without finishing.
                    if (carry == null) return;
                    // False with failed set means a strict action error and ends as a failure. A
                    // plain STOP result ends as a success.
                    if (!carry) {
                        if (failed) {
                            fail();
                        } else {
                            finish(true);
                        }
                        return;
                    }
                }
                case IF -> pc = step.condition().test(current)
                        ? pc + 1
                        : step.target();
                case JUMP, GOTO -> pc = step.target();
                case LABEL -> pc++;
                case WHILE -> {
                    LoopFrame loop = loops.peek();
                    // The top frame belongs to this WHILE only if its head is this pc and it was
                    // opened in the running function, not by a caller. Any other case pushes a new
                    // frame.
                    if (loop == null || loop.head != pc
                            || loops.size() <= (calls.isEmpty() ? 0 : calls.peek().loopDepth())) {
                        loop = new LoopFrame(pc, pc + 1);
                        loops.push(loop);
                    }
                    if (step.condition().test(current)) {
                        loop.iteration++;
                        setLoopLocals(loop.iteration);
                        pc++;
                    } else {
                        // The frame is popped before leaving, so nested or later loops see the
                        // right top frame.
                        loops.poll();
                        pc = step.target();
                    }
                }
                case WHILE_END -> pc = step.target();
                case REPEAT -> {
                    // Truncates toward zero: 2.9 repeats twice, and any count of zero or less
                    // skips the body.
                    long count = (long) step.condition().eval(current).asNumber();
                    if (count <= 0) {
                        pc = step.target();
                    } else {
                        LoopFrame loop = new LoopFrame(pc, pc + 1);
                        // The first pass starts now, so count 3 leaves remaining 2 and gives
                        // iterations 1, 2, 3.
                        loop.remaining = count - 1;
                        loop.iteration = 1;
                        loops.push(loop);
                        setLoopLocals(1);
                        pc++;
                    }
                }
                case REPEAT_END -> {
                    LoopFrame loop = loops.peek();
                    // No frame to consult, so execution falls through past the loop end.
                    if (loop == null) {
                        pc++;
                    } else if (loop.remaining > 0) {
                        loop.remaining--;
                        loop.iteration++;
                        setLoopLocals(loop.iteration);
                        pc = step.target();
                    } else {
                        loops.poll();
                        pc++;
                    }
                }
                case FOR -> {
                    // Items are trimmed and empties dropped: "a, b,,c" gives three items. A blank
                    // list skips the body.
                    List<String> items = split(step.condition().eval(current).asText());
                    if (items.isEmpty()) {
                        pc = step.target();
                    } else {
                        LoopFrame loop = new LoopFrame(pc, pc + 1);
                        loop.items = items;
                        loop.index = 0;
                        loop.iteration = 1;
                        loop.variable = step.argument();
                        loops.push(loop);
                        current.local(loop.variable, items.get(0));
                        setLoopLocals(1);
                        pc++;
                    }
                }
                case FOR_END -> {
                    LoopFrame loop = loops.peek();
                    // A frame without items is not a FOR frame, so execution falls through.
                    if (loop == null || loop.items == null) {
                        pc++;
                        break;
                    }
                    loop.index++;
                    if (loop.index < loop.items.size()) {
                        loop.iteration++;
                        current.local(loop.variable, loop.items.get(loop.index));
                        setLoopLocals(loop.iteration);
                        pc = step.target();
                    } else {
                        loops.poll();
                        // The loop variable is removed after the last item and does not leak past
                        // the loop.
                        current.removeLocal(loop.variable);
                        pc++;
                    }
                }
                case BREAK -> {
                    // Pops only the innermost frame. CONTINUE leaves frames alone and jumps
                    // straight to its target.
                    loops.poll();
                    pc = step.target();
                }
                case CONTINUE -> pc = step.target();
                case STOP -> {
                    finish(true);
                    return;
                }
                case RETURN -> {
                    // Resolved in the callee's context before popCall switches current back to the
                    // caller.
                    String result = step.argument() == null
                            ? ""
                            : current.resolve(step.argument());
                    if (!popCall()) {
                        // At top level an empty result is not stored. Inside a function the
                        // caller's result is always overwritten, even with "".
                        if (!result.isEmpty()) context.local("result", result);
                        finish(true);
                        return;
                    }
                    current.local("result", result);
                }
                case CALL -> {
                    // On success pc is now 0 in the function's script. On failure the call is
                    // skipped.
                    if (!enterFunction(step)) pc++;
                }
                case WAIT -> {
                    long millis = waitMillis(step);
                    // Advanced before suspending so the resumed slice continues after the WAIT. A
                    // zero wait carries on inline.
                    pc++;
                    if (millis <= 0) break;
                    resumeIn(millis);
                    return;
                }
                case ASYNC -> {
                    // pc moves first because runGuarded resumes from pc on the other thread. A
                    // nested ASYNC is a no-op.
                    pc++;
                    if (async) break;
                    async = true;
                    core.scheduler().async(this::runGuarded);
                    return;
                }
                case ASYNC_END -> {
                    pc++;
                    if (!async) break;
                    async = false;
                    onActorThread(this::runGuarded);
                    return;
                }
                default -> { }
            }
        }
    }

    /** {@link #run()} wrapped so an internal failure never kills a thread. */
    private void runGuarded() {
        // Every scheduled slice starts its timer here, and closeSlice in finally credits it.
        sliceStarted = System.nanoTime();
        try {
            run();
        } catch (Exception e) {
            String id = core.errors().report(e, "script:"
                    + script.id() + " @ " + where());
            // The error id lets the message shown be matched to the logged report.
            if (!current.silent()) current.message("engine.internal-error", "id", id);
            fail();
        } finally {
            closeSlice();
        }
    }

    /** Credits the time spent in the just-finished slice and watches for CPU abuse. */
    private void closeSlice() {
        long begin = sliceStarted;
        // finish already closed this slice when the session ended inside it.
        if (begin == 0L) return;
        sliceStarted = 0L;
        long slice = System.nanoTime() - begin;
        busyNanos.addAndGet(slice);
        long sliceMillis = slice / 1_000_000L;
        long budget = core.settings().actionWarnMillis();
        // A whole slice is flagged only above four times the per-action budget: a 50 ms budget
        // warns past 200 ms.
        if (core.settings().logSlowActions() && budget > 0 && sliceMillis > budget * 4L) {
            core.errors().note("slow-script", Msg.of("note.slow-script",
                    "script", script.id(), "millis", sliceMillis,
                    "where", script.where(pc)));
        }
    }

    /** Runs one action step. Returns null when execution suspends, false to stop. */
    private Boolean runAction(Step step) {
        Action action = step.action();
        // Player-only actions are skipped and the script continues rather than failing.
        if (action.requiresPlayer() && !current.hasPlayer()) {
            core.logger().fine("Action '" + action.id() + "' skipped: no player (" + script.where(pc) + ")");
            pc++;
            return true;
        }
        String arg = step.argument() == null
                ? ""
                : current.resolve(step.argument());

        // In async mode a game-thread action hops to the actor thread, then hands control back to
        // an async slice. Its time is added by hand because no slice is open there. Its result
        // counts as in sync mode: STOP ends the session (as a failure after a strict error), and
        // SUSPEND leaves the next slice to resume().
        if (async && action.gameThread()) {
            pc++;
            onActorThread(() -> {
                long began = System.nanoTime();
                ActionResult result = perform(action, arg);
                busyNanos.addAndGet(System.nanoTime() - began);
                if (result == ActionResult.STOP) {
                    if (failed) {
                        fail();
                    } else {
                        finish(true);
                    }
                } else if (result != ActionResult.SUSPEND) {
                    core.scheduler().async(this::runGuarded);
                }
            });
            return null;
        }

        ActionResult result = perform(action, arg);
        return switch (result) {
            case CONTINUE -> { pc++; yield true; }
            case STOP -> false;
            // SUSPEND advances pc first, so a later resume() continues with the next step.
            case SUSPEND -> { pc++; yield null; }
            default -> { pc++; yield true; }
        };
    }

    /** Runs one action, applying the strictness policy. */
    private ActionResult perform(Action action, String arg) {
        long began = System.nanoTime();
        try {
            ActionResult result = action.run(current, arg);
            // A null result counts as CONTINUE.
            return result == null ? ActionResult.CONTINUE : result;
        } catch (Exception e) {
            // Either the context or the global default can make errors fatal. Otherwise the error
            // is noted and the script continues.
            if (current.strict() || core.settings().strictByDefault()) {
                String id = core.errors().report(e, "action " + action.id()
                        + " @ " + script.where(pc));
                if (!current.silent()) current.message("engine.internal-error", "id", id);
                failed = true;
                return ActionResult.STOP;
            }
            core.errors().note("action " + action.id() + " @ " + script.where(pc),
                    Msg.literal(e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " " + e.getMessage())));
            return ActionResult.CONTINUE;
        } finally {
            // Measured in finally, so a throwing action is still checked against the budget.
            long millis = (System.nanoTime() - began) / 1_000_000L;
            long budget = core.settings().actionWarnMillis();
            if (core.settings().logSlowActions() && budget > 0 && millis >= budget) {
                core.errors().note("slow-action",
                        Msg.of("note.slow-action", "action", action.id(),
                        "millis", millis, "where", script.where(pc)));
            }
        }
    }

    /** Enters a function call. Returns false on error (the step is skipped). */
    private boolean enterFunction(Step step) {
        // The first token is the function name, matched in lower case. The remaining tokens fill
        // the declared arguments in order. Missing ones become "" and extra ones are ignored.
        String raw = current.resolve(step.argument());
        List<String> parts = Items.tokenize(raw);
        if (parts.isEmpty()) return false;
        String name = parts.get(0).toLowerCase(Locale.ROOT);
        ScriptFunction function = core.functions().get(name);
        if (function == null) {
            core.errors().note("call", Msg.of("note.unknown-function",
                    "function", name, "where", script.where(pc)));
            return false;
        }
        // Depth counts pending call frames. Once the limit is reached, a further call is skipped
        // rather than failing the script.
        if (calls.size() >= core.settings().maxDepth()) {
            core.errors().note("call", Msg.of("note.too-many-calls",
                    "count", calls.size(), "where", script.where(pc)));
            return false;
        }
        ExecContext inner = current.derive("function:" + name);
        for (int i = 0; i < function.arguments().size(); i++) {
            String value = i + 1 < parts.size() ? parts.get(i + 1) : "";
            inner.local(function.arguments().get(i), value);
        }
        inner.session(this);
        // Returning resumes at the step after the CALL in the caller's script and context.
        calls.push(new CallFrame(script, pc + 1, current, loops.size()));
        this.script = function.script();
        this.current = inner;
        this.pc = 0;
        return true;
    }

    /** Returns to the caller. False when there is nothing to pop. */
    private boolean popCall() {
        CallFrame frame = calls.poll();
        if (frame == null) return false;
        this.script = frame.script();
        this.pc = frame.returnTo();
        this.current = frame.caller();
        // A return from inside the function's loops drops their frames, so the caller's loops
        // see their own.
        while (loops.size() > frame.loopDepth()) loops.pop();
        // Rebinds the session on the caller's context after the callee context was bound.
        this.current.session(this);
        return true;
    }

    /** Resumes a suspended session on the owning actor's thread. */
    public void resume() {
        if (finished.get()) return;
        onActorThread(this::runGuarded);
    }

    /** Abandons the session without running the error handler. */
    public void abort() {
        finish(false);
    }

    /** Reschedules the session after a WAIT, on the thread it came from. */
    private void resumeIn(long millis) {
        // 50 ms per server tick with at least one tick: 120 ms waits 2 ticks and 30 ms waits 1.
        // Async waits keep exact milliseconds.
        long ticks = Math.max(1, millis / 50);
        Player player = current.player();
        if (async) {
            core.scheduler().asyncLater(this::runGuarded, millis);
        } else if (player != null) {
            core.scheduler().entityLater(player, this::runGuarded, ticks);
        } else {
            core.scheduler().globalLater(this::runGuarded, ticks);
        }
    }

    /** Reads and clamps a WAIT duration in one resolve. */
    private long waitMillis(Step step) {
        String raw = current.resolve(step.argument());
        // -1 marks an unparseable duration. That WAIT becomes zero and does not pause.
        long millis = TimeUtil.millis(raw, -1);
        if (millis < 0) {
            core.errors().note("wait", Msg.of("note.bad-duration",
                    "value", raw, "where", script.where(pc)));
            return 0L;
        }
        long cap = core.settings().maxWaitMillis();
        // A cap of zero or less disables capping.
        if (cap > 0 && millis > cap) {
            core.errors().note("wait", Msg.of("note.wait-capped",
                    "value", raw, "where", script.where(pc)));
            return cap;
        }
        return millis;
    }

    /** Runs {@code task} on the owning actor's thread. */
    private void onActorThread(Runnable task) {
        Player player = current.player();
        // An offline or missing player falls back to the global scheduler.
        if (player != null && player.isOnline()) {
            core.scheduler().entity(player, task);
        } else {
            core.scheduler().global(task);
        }
    }

    private void limitReached() {
        core.errors().note("limit", Msg.of("note.step-limit",
                "script", script.id(),
                "max", core.settings().maxSteps(),
                "where", script.where(pc)));
        if (!current.silent()) {
            current.message("engine.too-many-steps", "script", script.id());
        }
        fail();
    }

    /** Ends the session as a failure so the error handler runs. */
    void fail() {
        failed = true;
        finish(false);
    }

    private void finish(boolean success) {
        // Only the first caller ends the session. Stats, forget and callbacks run at most once.
        if (!finished.compareAndSet(false, true)) return;
        closeSlice();
        core.stats().record(context.sourceId(), kindOf(context.sourceId()), busyNanos.get(), success);
        core.engine().forget(this);
        if (onFinish != null) {
            // A failing finish callback is reported, and the error handler still runs.
            try {
                onFinish.run();
            } catch (Exception e) {
                core.errors().report(e, "script-finish:" + script.id());
            }
        }
        // abort() ends with failed unset, so only fail() and strict errors reach the error
        // handler.
        if (!success && failed && onError != null) {
            Runnable handler = onError;
            onActorThread(() -> {
                try {
                    handler.run();
                } catch (Exception e) {
                    core.errors().report(e, "script-error-handler:" + script.id());
                }
            });
        }
    }

    /** Maps a source id prefix to a stats kind. */
    private static String kindOf(String sourceId) {
        // Only the text before the first colon counts: "menu:shop" is MENU, while no colon or an
        // unknown prefix is COMMAND.
        int colon = sourceId.indexOf(':');
        if (colon < 0) return "COMMAND";
        return switch (sourceId.substring(0, colon)) {
            case "trigger" -> "TRIGGER";
            case "menu" -> "MENU";
            case "schedule" -> "SCHEDULE";
            default -> "COMMAND";
        };
    }

    /** Publishes the loop position as {@code %loop% %loop_index%}. */
    private void setLoopLocals(long iteration) {
        current.local("loop", String.valueOf(iteration));
        // loop is 1-based and loop_index 0-based for the same pass.
        current.local("loop_index", String.valueOf(iteration - 1));
    }

    /** Splits a comma list into trimmed items. */
    private static List<String> split(String raw) {
        List<String> items = new ArrayList<>();
        if (raw == null || raw.isBlank()) return items;
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) items.add(trimmed);
        }
        return items;
    }

    private void recordTrace(Step step) {
        // Stops at 401 entries, so long or looping scripts cannot grow the trace without limit.
        if (trace.size() > 400) return;
        String source = script.sourceLine(pc);
        StringBuilder line = new StringBuilder();
        line.append(pc).append("  ").append(step.op());
        if (!source.isBlank()) line.append("  ").append(source.trim());
        if (step.op() == Opcode.ACTION && step.argument() != null && !step.argument().isBlank()) {
            String resolved = current.resolve(step.argument());
            if (!resolved.equals(step.argument())) {
                line.append("   => ").append(resolved);
            }
        }
        if (step.condition() != null) {
            // The condition is evaluated again here just for display.
            line.append("   => ").append(step.condition().eval(current).asText());
        }
        trace.add(line.toString());
    }
}
