/*
 * Tests the script language that run lists are written in. It covers if/elif/else and chance
 * blocks, while/repeat/for loops with break and continue, goto and labels, function calls with
 * return, waits and async blocks, compile errors, strict error handling, expression operators and
 * functions, and placeholder escapes. before() writes one yml holding every test command plus a
 * functions section, and most tests join Alex, run one command and compare the chat lines. The
 * strict test first registers a failing action through the plug-in's API. The math helper sends
 * expressions through scmd test.
 */
package net.lorletix.command.script;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import net.lorletix.command.PluginTest;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Issue 9, job 1: the statement forms, the runtime rules, expressions and the placeholder syntax. */
class ScriptLanguageTest extends PluginTest {

    @Override
    protected void before() throws Exception {
        Files.createDirectories(data("commands"));
        // The expected output shows keywords matched loosely: se acts as if, ELSE works in
        // capitals, ripeti acts as repeat, and goto Skip finds label skip. The while true lines
        // have empty bodies and run into the step limit.
        Files.writeString(data("commands/s.yml"), String.join("\n",
                "flow:", "  run: ['se {arg1} > 5', 'message: big', 'elif {arg1} > 2', 'message: mid', 'ELSE', 'message: small',",
                "    'endif', 'chance 100%', 'message: lucky', 'end', 'chance 0', 'message: unlucky', 'end',",
                "    'if {math:{arg1|4} * 2} == 14 and {upper:{player}} == ''ALEX''', 'message: nested', 'end']",
                "loops:", "  run: ['local: n 0', 'while {local:n} < 3', 'local: n {math:{local:n}+1}', 'message: w{loop}/{loop_index}',",
                "    'end', 'repeat 2.9', 'message: r{loop}', 'end', 'repeat 0', 'message: never', 'end',",
                "    'for it in a, b,,c', 'if {it} == b', 'continue', 'end', 'message: f{it}', 'end', 'message: gone[{it}]',",
                "    'ripeti 10', 'if {loop} > 2', 'break', 'end', 'message: b{loop}', 'end']",
                "jumps:", "  run: ['goto Skip', 'message: skipped', 'label skip', 'call twice hi', 'message: result={result}',",
                "    'repeat 2', 'call first', 'message: rep{loop} {result}', 'end', 'stop', 'message: stopped']",
                "nest:", "  run: ['repeat 2', 'call loopy', 'message: n{loop} {result}', 'end']",
                "waits:", "  run: ['message: before', 'wait 10t', 'message: after', 'wait bogus', 'async', 'message: in async',",
                "    'end', 'message: back', 'while true', 'end']",
                "asks:", "  run: ['async', 'confirm: Sure?', 'message: said yes', 'end']",
                "bad:", "  run: ['else', 'for it', 'end', 'break', 'goto nowhere', 'mesage zzq', 'if (1', 'end', 'while true']",
                "strict:", "  strict: true", "  on-error: ['message: handled']", "  run: ['message: one', 'boom: x', 'message: two']",
                "strictasync:", "  strict: true", "  on-error: ['message: handled']",
                "  run: ['async', 'message: one', 'boom: x', 'message: two', 'end']",
                "lax:", "  run: ['message: one', 'boom: x', 'message: two']",
                "functions:", "  twice:", "    args: [w]", "    run: ['message: fn {w}', 'return {w}{w}']",
                "  first:", "    run: ['repeat 3', 'if {loop} == 2', 'return in{loop}', 'end', 'end']",
                "  loopy:", "    run: ['while true', 'return w{loop}', 'end']", ""));
    }

    @Test
    void ifElseifElseAndChance() {
        run("join Alex");
        // An arg1 of 7, 3 and 1 picks each branch in turn. Only 7 makes {math:7*2} equal 14 for
        // the nested line, and chance 100% fires in every run while chance 0 fires in none.
        String out = run("as Alex /flow 7", "as Alex /flow 3", "as Alex /flow 1");
        assertTrue(out.contains("big\n[Alex] lucky\n[Alex] nested") && out.contains("mid\n[Alex] lucky")
                && out.contains("small\n[Alex] lucky"), out);
        assertFalse(out.contains("unlucky"), out);
    }

    @Test
    void whileRepeatForBreakAndContinue() {
        run("join Alex");
        // The while loop counts n to 3 with {loop} starting at 1 and {loop_index} at 0. repeat 2.9
        // runs twice and repeat 0 not at all. The for list drops the empty item between b and c,
        // continue skips b, and {it} is unset after the loop, so it prints as written. break
        // leaves ripeti once {loop} passes 2.
        String out = run("as Alex /loops");
        assertTrue(out.contains("w1/0\n[Alex] w2/1\n[Alex] w3/2\n[Alex] r1\n[Alex] r2\n[Alex] fa\n[Alex] fc\n"
                + "[Alex] gone[{it}]\n[Alex] b1\n[Alex] b2"), out);
        assertFalse(out.contains("never") || out.contains("fb") || out.contains("b3"), out);
    }

    @Test
    void gotoCallReturnAndStop() {
        run("join Alex");
        // goto jumps over skipped, and twice returns hihi into {result}. first returns from inside
        // its own repeat at loop 2, while the caller's loop keeps its own count, so rep1 and rep2
        // both show in2. stop ends the script before stopped.
        String out = run("as Alex /jumps");
        assertTrue(out.contains("fn hi\n[Alex] result=hihi\n[Alex] rep1 in2\n[Alex] rep2 in2"), out);
        assertFalse(out.contains("skipped") || out.contains("stopped") || out.contains("rep3"), out);
        // loopy returns out of its while true on the first pass, and the caller's {loop} still
        // reads 1 and then 2.
        out = run("as Alex /nest");
        assertTrue(out.contains("n1 w1\n[Alex] n2 w1"), out);
    }

    @Test
    void waitPausesAndAsyncComesBack() {
        run("join Alex");
        // wait 10t pauses the script, so after has not been printed yet when the command returns.
        String out = run("as Alex /waits");
        assertTrue(out.contains("before") && !out.contains("after"), out);
        // After 12 ticks the wait is over. wait bogus is reported with its file, script and step
        // and then skipped, the async body finishes before back, and the empty while true is cut
        // off by the step limit.
        out = run("wait 12");
        assertTrue(out.contains("after") && out.contains("Not a duration: bogus (commands/s.yml -> waits.run:4)")
                && out.contains("in async\n[Alex] back") && out.contains("The script waits.run took too many steps"), out);
        // confirm asks Alex and holds the script, so with no answer said yes never shows.
        out = run("as Alex /asks", "wait 5");
        assertTrue(out.contains("Sure?") && !out.contains("said yes"), out);
    }

    @Test
    void compileProblemsKeepTheScriptFromRunning() {
        // Problems are found when the scripts load, and scmd errors lists each one with its place,
        // such as bad.run:1.
        String out = run("scmd errors");
        for (String problem : new String[] {"bad.run:1", "else without an open if", "Write for as: for <variable> in",
                "end without an open block", "break outside a loop", "Unknown label: nowhere", "Unknown action: mesage",
                "Expression not valid: ) is missing", "while is never closed with end"}) {
            assertTrue(out.contains(problem), problem);
        }
        // A script with compile problems does not run at all, so its zzq line is never reached.
        assertFalse(run("join Alex", "as Alex /bad").contains("zzq"));
    }

    @Test
    void strictStopsAndRunsOnErrorOtherwiseTheScriptGoesOn() {
        // boom is registered as an action whose handler throws, giving the strict scripts a
        // failing step.
        assertTrue(this.server.sync(() -> {
            // The plug-in has its own class loader, so its API types are loaded by name from it.
            ClassLoader loader = Bukkit.getPluginManager().getPlugin("ShadowCommand").getClass().getClassLoader();
            Class<?> api = Class.forName("net.lorletix.command.api.ShadowCommandAPI", true, loader);
            Class<?> type = Class.forName("net.lorletix.command.api.ShadowCommandAPI$ActionHandler", true, loader);
            // A dynamic proxy implements the handler interface, and every call on it throws.
            Object boom = Proxy.newProxyInstance(loader, new Class<?>[] {type}, (self, method, args) -> {
                throw new IllegalStateException("boom");
            });
            // The API service comes from the services manager, and registerAction is called
            // through reflection, which must return true.
            return (Boolean) api.getMethod("registerAction", String.class, String.class, type)
                    .invoke(Bukkit.getServicesManager().load(api), "boom", "Fails", boom);
        }));
        // The commands are reloaded after the action is registered, so boom is a known action when
        // they compile.
        run("scmd reload", "join Alex");
        String out = run("as Alex /strict");
        assertTrue(out.contains("one") && out.contains("The script stopped on an error") && out.contains("handled"), out);
        assertFalse(out.contains("two"), out);
        // The async variant finishes on later ticks, so its output is read after wait 10.
        out = run("as Alex /strictasync", "wait 10");
        assertTrue(out.contains("one") && out.contains("The script stopped on an error") && out.contains("handled"), out);
        assertFalse(out.contains("two"), out);
        // Without strict, the failing step is skipped, the script goes on, and on-error does not
        // run.
        out = run("as Alex /lax");
        assertTrue(out.contains("one") && out.contains("two") && !out.contains("handled"), out);
    }

    private String math(String... expressions) {
        // Puts each expression in its own {math:...} with spaces between them. For example,
        // math("1", "2") sends "message: {math:1} {math:2}", so the results come back in order.
        return run("scmd test message: {math:" + String.join("} {math:", expressions) + "}");
    }

    @Test
    void expressionOperators() {
        // Worked results: 2^3^2 gives 512, so ^ groups to the right. -2^2 gives 4, so the minus
        // binds first. 10/0 gives 0. 'a'+1 joins to a1 while '5'+'5' adds to 10. 1 = 1.0000000001
        // and 'abc' == 'ABC' both hold. null gives empty text, which leaves the double space near
        // the end.
        String out = math("2+3*4", "2^3^2", "-2^2", "7%3", "10/0", "(1+2)*3", "'a'+1", "'5'+'5'", "1 <> 2", "1 = 1.0000000001",
                "'abc' == 'ABC'", "not 1 > 2", "!0", "1<2 && 2>=2", "false or 0 or yes", "'abc' contains 'B'",
                "'abc' startswith 'ab'", "'abc' endswith 'bc'", "'ABC' matches 'b'", "'abc' =~ '^a.c$'", "'b' in 'a, b ,c'",
                "null", "");
        assertTrue(out.contains("14 512 4 1 0 9 a1 10 true true true true true true true true true true false true true  true"),
                out);
        // Each malformed if goes through its own test run, and each is reported in its own words.
        out = run("scmd test if 1 +", "scmd test if foo(1)", "scmd test if 1 and and 2", "scmd test if 1 2");
        assertTrue(out.contains("The expression ends too early") && out.contains("Unknown function: foo")
                && out.contains("and needs something on both sides") && out.contains("2 is out of place"), out);
    }

    @Test
    void expressionFunctions() {
        // Worked results include round(3.14159,2) as 3.14, sqrt(-1) as 0, split('a-b-c','-',2) as
        // c by zero-based index, and count('aaaa','aa') as 2 without overlap. cap upper-cases
        // after spaces, underscores and dashes.
        String out = math("abs(-3)", "min(3,1,2)", "max(3,1,2)", "round(3.14159,2)", "floor(2.7)", "ceil(2.1)", "sqrt(16)",
                "sqrt(-1)", "pow(2,10)", "rand(3,3)", "rand(0) + randf(2,2)", "sign(-5)", "clamp(15,0,10)", "avg(1,2,3)",
                "sum(1,2,3)", "len('hello')", "upper('hi')", "lower('HI')", "cap('ab cd_ef-gh')", "trim('  x ')",
                "reverse('abc')", "sub('hello',1,3)", "replace('aXa','X','b')", "index('hello','l')", "split('a-b-c','-',2)",
                "count('aaaa','aa')", "contains('ABC','b')", "empty(' ')", "number('3.5')", "text(3)", "bool('on')",
                "ifelse(1>2,'a','b')", "default('','d')", "now() > 0", "since(now()) < 5000", "time('yyyy')", "date('yyyy')",
                "time() contains ':'", "rand() <= 100", "randf(5) < 5");
        String year = String.valueOf(java.time.Year.now().getValue());
        assertTrue(out.contains("3 1 3 3.14 2 3 4 0 1024 3 2 -1 10 2 6 5 HI hi Ab Cd_Ef-Gh x cba el aba 2 c 2 true true"
                + " 3.5 3 true b d true true " + year + " " + year + " true true true"), out);
    }

    @Test
    void placeholderSyntax() {
        run("join Steve op");
        // Covers {name|fallback}, unknown names left as written, nesting, backslash escapes for
        // braces, $ and %, the $name short forms, %% as one percent sign, and %player_name% style
        // placeholders.
        String out = run("as Steve /scmd test message: a{upper:abc} b{nope|fb} c{nope} d{upper:{player}}"
                + " e\\{player\\} f\\$player g100\\% h$player $name $world $online i{local:zz|none} j%% k%player_name%");
        assertTrue(out.contains("aABC bfb c{nope} dSTEVE e{player} f$player g100% hSteve Steve world 1 inone j% kSteve"),
                out);
    }
}
