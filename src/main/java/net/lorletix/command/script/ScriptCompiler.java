package net.lorletix.command.script;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.command.action.Action;
import net.lorletix.command.action.ActionRegistry;
import net.lorletix.command.core.text.MessageService;
import net.lorletix.command.core.text.Msg;
import net.lorletix.command.script.expr.Expression;
import net.lorletix.command.script.expr.ExpressionException;

/**
 * Compiles script source lines into a {@link Script}, gathering every problem
 * it can find in one pass instead of stopping at the first.
 *
 * <p>Actions are resolved through an {@link ActionRegistry} and conditions are
 * parsed through {@link Expression}; problem messages are {@link Msg}s.
 *
 * <p>Block structure ({@code if}/{@code while}/{@code repeat}/{@code for}/
 * {@code async}) is compiled to flat jump instructions; {@code break} and
 * {@code continue} jump targets are backpatched once the enclosing block is
 * closed. Forward {@code goto}s are resolved against labels after the whole
 * file has been read.
 */
public final class ScriptCompiler {

    /**
     * A single compile problem. Carries a translatable {@link Msg} (and an
     * optional {@link Msg} hint) rather than an already-formatted string, so a
     * problem can be rendered in any locale.
     */
    public record Problem(String file, String id, int line, Msg message, Msg hint) {
        /** Rendered in the given locale, with the hint on its own indented line. */
        public String describe(MessageService messages, String localeTag) {
            // Source lines are stored zero-based, so one is added for display. The hint indent
            // follows the file name but stops at 40 columns; for example, "inline" gives 6 + 6 =
            // 12 spaces.
            return file + " -> " + id + ":" + (line + 1) + "  " + messages.textIn(localeTag, message)
                    + (hint == null ? "" : "\n" + " ".repeat(Math.min(40, file.length() + 6)) + messages.textIn(localeTag, "problem.hint", "hint", hint));
        }

        /** Plain rendering without translation. */
        @Override
        public String toString() {
            return file + " -> " + id + ":" + (line + 1) + "  " + message + (hint == null ? "" : "  (" + hint + ")");
        }
    }

    /** Result of a compile: the script (possibly partial) and every problem found. */
    public record Result(Script script, List<Problem> problems) {
        /**
         * A partial script is still returned when problems exist, so callers check this before
         * running it.
         */
        public boolean ok() {
            return problems.isEmpty();
        }
    }

    private enum BlockType {
        IF, WHILE, REPEAT, FOR, ASYNC
    }

    /** Bookkeeping for one open block while the body is being compiled. */
    private static final class Frame {
        final BlockType type;
        /** Index of the block's head instruction. */
        final int headIndex;
        /** Address of the first body instruction. */
        final int bodyStart;
        /** Source line where the block was opened (for error reporting). */
        final int line;
        /** For {@code if}: the jump-if-false instruction still awaiting its target. */
        int pendingCondition = -1;
        /**
         * Set by else. Any later elseif or else on the same frame is then reported as having no
         * open if.
         */
        boolean seenElse;
        /** JUMPs at the end of each closed branch, all pointing past the {@code if}. */
        final List<Integer> endJumps = new ArrayList<>();
        /** BREAK instructions belonging to this loop, patched on close. */
        final List<Integer> breaks = new ArrayList<>();
        /** CONTINUE instructions belonging to this loop, patched on close. */
        final List<Integer> continues = new ArrayList<>();

        Frame(BlockType type, int headIndex, int bodyStart, int line) {
            this.type = type;
            this.headIndex = headIndex;
            this.bodyStart = bodyStart;
            this.line = line;
        }
    }

    private final ActionRegistry actions;

    /* file -> distinct script ids that use the op action, gathered while
       collection is armed */
    private final Map<String, Set<String>> opUses = new LinkedHashMap<>();
    /**
     * Guarded by the same lock as the opUses map. compile is not synchronized, so only the
     * recording step takes the lock.
     */
    private boolean collectingOpUses;

    public ScriptCompiler(ActionRegistry actions) {
        this.actions = actions;
    }

    /**
     * Arm/disarm the per-file {@code op}-action usage collector. While armed,
     * every op use is recorded per file; disarming returns what was gathered.
     */
    public synchronized Map<String, List<String>> collectOpUses(boolean start) {
        // Arming returns an empty map. Disarming returns the gathered uses. Either way the
        // collector starts empty for the next round.
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (!start) {
            for (Map.Entry<String, Set<String>> entry : opUses.entrySet()) {
                out.put(entry.getKey(), List.copyOf(entry.getValue()));
            }
        }
        opUses.clear();
        collectingOpUses = start;
        return out;
    }

    private synchronized void noteOpUse(String file, String id) {
        if (!collectingOpUses) {
            return;
        }
        // A script id is kept only once per file, in first-seen order.
        opUses.computeIfAbsent(file, unused -> new LinkedHashSet<>()).add(id);
    }

    /** Compile {@code lines} (the file's source, for diagnostics) into a {@code Script}. */
    public Result compile(String id, String file, List<String> lines) {
        List<Step> steps = new ArrayList<>();
        List<Problem> problems = new ArrayList<>();
        Map<String, Integer> labels = new LinkedHashMap<>();
        // goto indices to resolve once all labels are known (forward references)
        Map<Integer, String> pendingGotos = new LinkedHashMap<>();
        Deque<Frame> open = new ArrayDeque<>();
        // A null list compiles to an empty script with no problems.
        List<String> source = lines == null ? List.of() : new ArrayList<>(lines);

        for (int index = 0; index < source.size(); index++) {
            String line = source.get(index) == null ? "" : source.get(index).trim();
            // Blank lines and lines starting with # or // are comments and produce no step.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                continue;
            }
            String head = head(line);
            String rest = rest(line);
            String keyword = head.toLowerCase(Locale.ROOT);
            switch (keyword) {
                case "if", "se" -> {
                    Expression condition = expression(rest, file, id, index, problems);
                    steps.add(Step.condition(Opcode.IF, condition, -1, index));
                    // headIndex is the IF step itself. The body starts at the next step.
                    Frame frame = new Frame(BlockType.IF, steps.size() - 1, steps.size(), index);
                    frame.pendingCondition = steps.size() - 1;
                    open.push(frame);
                }
                // `chance <percent>` is an if-block whose condition is the dice roll
                case "chance", "probabilita" -> {
                    // "25%" becomes "rand(1,100) <= (25)". An empty percent becomes 0.
                    String percent = rest.trim().replace("%", "");
                    Expression condition = expression("rand(1,100) <= (" + (percent.isEmpty() ? "0" : percent) + ")",
                            file, id, index, problems);
                    steps.add(Step.condition(Opcode.IF, condition, -1, index));
                    Frame frame = new Frame(BlockType.IF, steps.size() - 1, steps.size(), index);
                    frame.pendingCondition = steps.size() - 1;
                    open.push(frame);
                }
                case "elseif", "elif", "altrimentise" -> {
                    Frame frame = open.peek();
                    // An elseif is only legal directly inside an if that has not yet had its else.
                    if (frame == null || frame.type != BlockType.IF || frame.seenElse) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.no-open-if", "keyword", keyword), null));
                        break;
                    }
                    // close the previous branch: jump to the end, and make the
                    // pending condition fall through to the next condition check
                    steps.add(Step.jump(Opcode.JUMP, -1, index));
                    frame.endJumps.add(steps.size() - 1);
                    if (frame.pendingCondition >= 0) {
                        steps.set(frame.pendingCondition, steps.get(frame.pendingCondition).withTarget(steps.size()));
                    }
                    Expression condition = expression(rest, file, id, index, problems);
                    steps.add(Step.condition(Opcode.IF, condition, -1, index));
                    frame.pendingCondition = steps.size() - 1;
                }
                case "else", "altrimenti" -> {
                    Frame frame = open.peek();
                    if (frame == null || frame.type != BlockType.IF || frame.seenElse) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.no-open-if", "keyword", "else"), null));
                        break;
                    }
                    steps.add(Step.jump(Opcode.JUMP, -1, index));
                    frame.endJumps.add(steps.size() - 1);
                    if (frame.pendingCondition >= 0) {
                        steps.set(frame.pendingCondition, steps.get(frame.pendingCondition).withTarget(steps.size()));
                        // Cleared so that closing the block does not retarget the false branch
                        // again. After an else, every path falls through or ends with a jump.
                        frame.pendingCondition = -1;
                    }
                    frame.seenElse = true;
                }
                case "while", "finche" -> {
                    Expression condition = expression(rest, file, id, index, problems);
                    steps.add(Step.condition(Opcode.WHILE, condition, -1, index));
                    open.push(new Frame(BlockType.WHILE, steps.size() - 1, steps.size(), index));
                }
                case "repeat", "ripeti" -> {
                    // `repeat` alone runs its body once
                    Expression count = expression(rest.isBlank() ? "1" : rest, file, id, index, problems);
                    steps.add(Step.condition(Opcode.REPEAT, count, -1, index));
                    open.push(new Frame(BlockType.REPEAT, steps.size() - 1, steps.size(), index));
                }
                case "for", "perogni" -> {
                    // Any letter or digit next to "in" stops the match. The in + 2 below skips the
                    // two letters of the keyword.
                    int in = indexOfWord(rest, "in");
                    if (in < 0) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.for-syntax"), null));
                        break;
                    }
                    String variable = rest.substring(0, in).trim();
                    String listPart = rest.substring(in + 2).trim();
                    if (variable.isEmpty()) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.for-variable"), null));
                        break;
                    }
                    // the list operand is turned into an expression: quoted text
                    // and {variable} references are kept, anything else is quoted
                    Expression list = expression(listExpression(listPart), file, id, index, problems);
                    // The loop variable is stored in lower case.
                    steps.add(new Step(Opcode.FOR, null, variable.toLowerCase(Locale.ROOT), list, -1, -1, index));
                    open.push(new Frame(BlockType.FOR, steps.size() - 1, steps.size(), index));
                }
                case "async", "asincrono" -> {
                    steps.add(Step.jump(Opcode.ASYNC, -1, index));
                    open.push(new Frame(BlockType.ASYNC, steps.size() - 1, steps.size(), index));
                }
                case "end", "endif" -> {
                    // Closes the innermost open block, whatever its type.
                    Frame frame = open.poll();
                    if (frame == null) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.end-without-block"), null));
                        break;
                    }
                    closeBlock(frame, steps, index);
                }
                case "break", "esci" -> {
                    // A break or continue inside an if or async belongs to the nearest loop
                    // outside it.
                    Frame loop = innermostLoop(open);
                    if (loop == null) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.outside-loop", "keyword", "break"), null));
                        break;
                    }
                    steps.add(Step.jump(Opcode.BREAK, -1, index));
                    loop.breaks.add(steps.size() - 1);
                }
                case "continue", "prosegui" -> {
                    Frame loop = innermostLoop(open);
                    if (loop == null) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.outside-loop", "keyword", "continue"), null));
                        break;
                    }
                    steps.add(Step.jump(Opcode.CONTINUE, -1, index));
                    loop.continues.add(steps.size() - 1);
                }
                case "label", "etichetta" -> {
                    String name = rest.trim().toLowerCase(Locale.ROOT);
                    if (name.isEmpty()) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.label-no-name"), null));
                        break;
                    }
                    if (labels.containsKey(name)) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.label-exists", "label", name), null));
                        break;
                    }
                    // The label points at its own LABEL step, which is taken before the step is
                    // added. Labels are lower-cased, so they are matched without regard to case. A
                    // duplicate name is rejected even when the first one sits in another block.
                    labels.put(name, steps.size());
                    steps.add(Step.of(Opcode.LABEL, name, index));
                }
                case "goto", "vai" -> {
                    steps.add(Step.jump(Opcode.GOTO, -1, index));
                    // Names are lower-cased to match labels. An empty name can never match,
                    // because empty labels are refused.
                    pendingGotos.put(steps.size() - 1, rest.trim().toLowerCase(Locale.ROOT));
                }
                case "stop", "ferma" -> steps.add(Step.of(Opcode.STOP, index));
                case "return", "restituisci" -> steps.add(Step.of(Opcode.RETURN, rest, index));
                case "call", "chiama" -> {
                    if (rest.isBlank()) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.call-no-name"), null));
                        break;
                    }
                    steps.add(Step.of(Opcode.CALL, rest.trim(), index));
                }
                case "wait", "delay", "sleep", "attendi" -> {
                    if (rest.isBlank()) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.wait-no-duration"), null));
                        break;
                    }
                    steps.add(Step.of(Opcode.WAIT, rest.trim(), index));
                }
                default -> {
                    // Lookup uses the lower-cased keyword. The message shows the head as it was
                    // written.
                    Action action = actions.get(keyword);
                    if (action == null) {
                        problems.add(new Problem(file, id, index, Msg.of("problem.unknown-action", "action", head),
                                Msg.literal(actions.closest(head))));
                        break;
                    }
                    String complaint = action.validate(rest);
                    if (complaint != null) {
                        // literal text prefixed by the action id, not translated
                        problems.add(new Problem(file, id, index, Msg.literal(action.id() + ": " + complaint),
                                Msg.literal(action.usage())));
                        break;
                    }
                    // An op use is recorded only after the action passes validation.
                    if ("op".equals(action.id())) {
                        noteOpUse(file, id);
                    }
                    steps.add(Step.action(action, rest, index));
                }
            }
        }

        // Innermost blocks are reported first, each at the line that opened it. Their jump targets
        // stay at -1.
        while (!open.isEmpty()) {
            Frame frame = open.pop();
            problems.add(new Problem(file, id, frame.line,
                    Msg.of("problem.never-closed", "block", frame.type.name().toLowerCase(Locale.ROOT)), null));
        }

        // Resolved here because a goto may come before its label in the file. If a label is
        // missing, the hint lists every known label.
        for (Map.Entry<Integer, String> entry : pendingGotos.entrySet()) {
            Integer target = labels.get(entry.getValue());
            if (target == null) {
                Step step = steps.get(entry.getKey());
                problems.add(new Problem(file, id, step.sourceLine(),
                        Msg.of("problem.unknown-label", "label", entry.getValue()),
                        labels.isEmpty() ? null : Msg.literal(String.join(", ", labels.keySet()))));
                continue;
            }
            steps.set(entry.getKey(), steps.get(entry.getKey()).withTarget(target));
        }

        // Built even when problems were found. Result.ok() tells callers whether it may run.
        Script script = new Script(id, file, List.copyOf(steps), Map.copyOf(labels), source);
        return new Result(script, List.copyOf(problems));
    }

    /** Close a block: patch its jump targets now that the body length is known. */
    private void closeBlock(Frame frame, List<Step> steps, int index) {
        // Every target is set to steps.size() at close, which is the first step after the block or
        // after the loop-end step added here.
        switch (frame.type) {
            case IF -> {
                // Still pending when the if had no else. The last false condition then skips to
                // the end.
                if (frame.pendingCondition >= 0) {
                    // the last condition's false branch lands after the block
                    steps.set(frame.pendingCondition, steps.get(frame.pendingCondition).withTarget(steps.size()));
                }
                for (int jump : frame.endJumps) {
                    steps.set(jump, steps.get(jump).withTarget(steps.size()));
                }
            }
            case WHILE -> {
                // WHILE_END jumps back to the head so the condition is checked again. A continue
                // also goes to the head.
                steps.add(Step.jump(Opcode.WHILE_END, frame.headIndex, index));
                int after = steps.size();
                steps.set(frame.headIndex, steps.get(frame.headIndex).withTarget(after));
                patchLoop(frame, steps, after, frame.headIndex);
            }
            case REPEAT -> {
                // The end step holds both the body start and the head index.
                steps.add(new Step(Opcode.REPEAT_END, null, null, null, frame.bodyStart, frame.headIndex, index));
                int after = steps.size();
                steps.set(frame.headIndex, steps.get(frame.headIndex).withTarget(after));
                // continue jumps to REPEAT_END
                patchLoop(frame, steps, after, steps.size() - 1);
            }
            case FOR -> {
                steps.add(new Step(Opcode.FOR_END, null, null, null, frame.bodyStart, frame.headIndex, index));
                int after = steps.size();
                steps.set(frame.headIndex, steps.get(frame.headIndex).withTarget(after));
                // continue jumps to FOR_END
                patchLoop(frame, steps, after, steps.size() - 1);
            }
            case ASYNC -> {
                steps.add(Step.of(Opcode.ASYNC_END, index));
                // the ASYNC head targets the step after the body
                steps.set(frame.headIndex, steps.get(frame.headIndex).withTarget(steps.size()));
            }
        }
    }

    /**
     * A break leaves the loop. A continue goes to the given target: the head for while, or the end
     * step for repeat and for.
     */
    private void patchLoop(Frame frame, List<Step> steps, int afterLoop, int continueTarget) {
        for (int jump : frame.breaks) {
            steps.set(jump, steps.get(jump).withTarget(afterLoop));
        }
        for (int jump : frame.continues) {
            steps.set(jump, steps.get(jump).withTarget(continueTarget));
        }
    }

    /** The nearest enclosing loop, looking past open {@code if} and {@code async} blocks. */
    private static Frame innermostLoop(Deque<Frame> open) {
        for (Frame frame : open) {
            if (frame.type == BlockType.IF || frame.type == BlockType.ASYNC) {
                continue;
            }
            return frame;
        }
        return null;
    }

    /** The action token of a raw line ({@code "broadcast:Hi"} or {@code "wait 20"}). */
    public static String head(String raw) {
        int colon = raw.indexOf(':');
        int space = raw.indexOf(' ');
        // A colon wins only when it comes before the first space. "broadcast:Hi there" gives
        // "broadcast", but "say a:b" gives "say".
        if (colon >= 0 && (space < 0 || colon < space)) {
            return raw.substring(0, colon).trim();
        }
        if (space >= 0) {
            return raw.substring(0, space).trim();
        }
        return raw.trim();
    }

    /** Everything after the action token, trimmed (may be empty). */
    public static String rest(String raw) {
        int colon = raw.indexOf(':');
        int space = raw.indexOf(' ');
        // This uses the same colon-or-space rule as head, so head and rest always split at the
        // same place.
        if (colon >= 0 && (space < 0 || colon < space)) {
            return raw.substring(colon + 1).trim();
        }
        if (space >= 0) {
            return raw.substring(space + 1).trim();
        }
        return "";
    }

    /** Index of {@code word} as a standalone token (so {@code in} never matches {@code spring}). */
    private static int indexOfWord(String text, String word) {
        String lower = text.toLowerCase(Locale.ROOT);
        int from = 0;
        while (true) {
            int found = lower.indexOf(word, from);
            if (found < 0) {
                return -1;
            }
            boolean leftOk = found == 0 || !Character.isLetterOrDigit(lower.charAt(found - 1));
            int end = found + word.length();
            boolean rightOk = end >= lower.length() || !Character.isLetterOrDigit(lower.charAt(end));
            if (leftOk && rightOk) {
                return found;
            }
            // Steps one character forward so that an overlapping later match is still found.
            from = found + 1;
        }
    }

    /**
     * Turn a {@code for} list operand into an expression: a quoted string is
     * kept as-is, a {@code {variable}} reference is used as-is, and anything
     * else is quoted as a string.
     */
    private static String listExpression(String raw) {
        String value = raw.trim();
        if (value.isEmpty()) {
            return "''";
        }
        // A quoted operand is passed through unchanged. Its closing quote is not checked here.
        if (value.startsWith("'") || value.startsWith("\"")) {
            return value;
        }
        // Exactly one brace pair, so "{a}{b}" is quoted as text instead.
        if (value.startsWith("{") && value.endsWith("}") && value.indexOf('{', 1) < 0) {
            return value;
        }
        // For example, it's becomes 'it\'s'.
        return "'" + value.replace("'", "\\'") + "'";
    }

    private Expression expression(String raw, String file, String id, int line, List<Problem> problems) {
        try {
            return Expression.compile(raw);
        } catch (ExpressionException exception) {
            problems.add(new Problem(file, id, line, Msg.of("problem.expression", "reason", exception.reason()), Msg.literal(raw)));
            // The problem is recorded with the raw text as its hint. "false" is then returned so
            // the caller can still open its block and compiling goes on.
            return Expression.compile("false");
        } catch (Exception exception) {
            problems.add(new Problem(file, id, line, Msg.of("problem.expression", "reason", String.valueOf(exception.getMessage())), Msg.literal(raw)));
            return Expression.compile("false");
        }
    }
}
