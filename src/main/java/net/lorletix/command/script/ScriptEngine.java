package net.lorletix.command.script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.command.CommandCore;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.core.text.Text;

import org.bukkit.entity.Player;

/**
 * Runs compiled {@link Script}s and enforces the per-player concurrent-session
 * limit. See {@link ScriptSession}.
 */
public final class ScriptEngine {

    private final CommandCore core;
    private final Set<ScriptSession> running = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> perPlayer = new ConcurrentHashMap<>();

    public ScriptEngine(CommandCore core) {
        this.core = core;
    }

    /**
     * Start {@code script} for the given context. Returns the session, or
     * {@code null} when the script is missing or empty, or when refused by the
     * per-player session cap.
     */
    public ScriptSession start(Script script, ExecContext context) {
        return start(script, context, null);
    }

    public ScriptSession start(Script script, ExecContext context, Runnable onFinish) {
        return start(script, context, onFinish, null);
    }

    public ScriptSession start(Script script, ExecContext context, Runnable onFinish, Runnable onError) {
        if (script == null || script.isEmpty()) {
            return null;
        }
        UUID uuid = context.uuid();
        if (uuid != null) {
            // Only contexts with a player id are counted against the cap. The count is taken in
            // one step with the check, before the first slice runs, so two starts at once cannot
            // both pass. It is taken back when refused, and in forget.
            int count = perPlayer.merge(uuid, 1, Integer::sum) - 1;
            if (count >= core.settings().maxSessionsPerPlayer()) {
                perPlayer.computeIfPresent(uuid, (key, n) -> n <= 1 ? null : n - 1);
                core.errors().note("engine", Msg.of("note.too-many-scripts", "player",
                        context.actorName(), "count", count, "script", script.id()));
                if (!context.silent()) {
                    context.message("engine.too-many-scripts");
                }
                return null;
            }
        }
        ScriptSession session = new ScriptSession(core, script, context);
        session.onFinish(onFinish);
        session.onError(onError);
        running.add(session);
        Player owner = context.player();
        // Runs right away when there is no player or the current thread's scheduler already owns
        // that player.
        if (owner == null || core.scheduler().owns(owner)) {
            firstRun(session, script, context);
        } else {
            // run the first slice on the scheduler that owns the player
            core.scheduler().entity(owner, () -> firstRun(session, script, context));
        }
        return session;
    }

    private void firstRun(ScriptSession session, Script script, ExecContext context) {
        try {
            session.runFirstSlice();
        } catch (Exception exception) {
            // The returned error id is shown to the actor so the failure can be found in the
            // reports.
            String errorId = core.errors().report(exception, "script:" + script.id());
            if (!context.silent()) {
                context.message("engine.internal-error", "id", errorId);
            }
            session.fail();
        }
    }

    /**
     * Compile raw lines against the live action registry and start them. On
     * compile problems nothing runs: each problem is shown to the actor (unless
     * silent) and noted, and {@code null} is returned.
     */
    public ScriptSession runLines(ExecContext context, List<String> lines, String id) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        ScriptCompiler.Result result = core.compiler().compile(id, "inline", lines);
        if (!result.ok()) {
            for (ScriptCompiler.Problem problem : result.problems()) {
                // Only the translated message is shown here. The hint is not.
                if (!context.silent() && context.actor() != null) {
                    core.messages().sendRaw(context.actor(), "&c"
                            + Text.escape(core.messages().text(context.actor(), problem.message())));
                }
                core.errors().note("inline:" + id, problem.message());
            }
            return null;
        }
        return start(result.script(), context);
    }

    void forget(ScriptSession session) {
        running.remove(session);
        UUID uuid = session.context().uuid();
        if (uuid != null) {
            // Returning null removes the entry, so players with no running sessions are not kept
            // with a zero count.
            perPlayer.computeIfPresent(uuid, (key, count) -> count <= 1 ? null : count - 1);
        }
    }

    public int runningCount() {
        return running.size();
    }

    public int runningFor(Player player) {
        return perPlayer.getOrDefault(player.getUniqueId(), 0);
    }

    /** Stop every script running for a player. */
    public void cancelFor(UUID uuid) {
        // The loop works on a copy of the running set.
        for (ScriptSession session : new ArrayList<>(running)) {
            if (uuid.equals(session.context().uuid())) {
                session.abort();
            }
        }
        // Clears the count outright instead of waiting for each session to leave.
        perPlayer.remove(uuid);
    }

    /** Stop every running script. */
    public void cancelAll() {
        for (ScriptSession session : new ArrayList<>(running)) {
            session.abort();
        }
        // Both maps are emptied after every session has been aborted.
        running.clear();
        perPlayer.clear();
    }

    public List<ScriptSession> sessions() {
        return Collections.unmodifiableList(new ArrayList<>(running));
    }
}
