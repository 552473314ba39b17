/*
 * Runs each test target in a child JVM started with the agent jar, captures its exit code, stdout
 * lines and stderr, and checks the agent's "JALEN:" line. run builds the command from the
 * java.home, agent.jar and target.classes properties, and jalen parses the number. The timing
 * tests compare that number with SleepTarget's sleep in nanoseconds.
 */
package valrinor.simpleJalenAgent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

// Starts real JVMs with the packaged agent jar on the target classes in this folder.
class SimpleJalenAgentIT {

    /**
     * 500 ms * 1_000_000 = 500,000,000, the unit the tests compare JALEN values in.
     */
    private static final long SLEEP_NS = SleepTarget.SLEEP_MS * 1_000_000L;

    private record Run(int exit, List<String> out, String err) {
    }

    private static Run run(String agentArgs, Class<?> main) throws IOException, InterruptedException {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Agent arguments follow "=", for example "single,valrinor.simpleJalenAgent.SleepTarget":
        // a mode, then the class to instrument.
        Process p = new ProcessBuilder(java, "-javaagent:" + System.getProperty("agent.jar") + "=" + agentArgs,
                "-cp", System.getProperty("target.classes"), main.getName()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor runs only after both streams are read to the end.
        return new Run(p.waitFor(), out.lines().toList(), err);
    }

    private static double jalen(String line) {
        assertTrue(line.startsWith("JALEN:"), line);
        // "JALEN:1234.5" gives 1234.5; text that is not a number throws NumberFormatException.
        return Double.parseDouble(line.substring("JALEN:".length()));
    }

    // Runs SleepTarget in the given mode and returns the JALEN value printed after its output.
    private static double timeSleepTarget(String mode) throws Exception {
        Run r = run(mode + "," + SleepTarget.class.getName(), SleepTarget.class);
        assertEquals(0, r.exit(), r.err());
        // Two lines means the agent prints exactly one line, after the target's own output.
        assertEquals(2, r.out().size(), r.out().toString());
        assertEquals("main done", r.out().get(0));
        return jalen(r.out().get(1));
    }

    @Test
    void singleModeMeasuresOnlyTheMainThreadsCpuTime() throws Exception {
        double value = timeSleepTarget("single");
        // main mostly blocks in join, so its CPU time stays under the 500,000,000 ns the other
        // thread sleeps.
        assertTrue(value < SLEEP_NS, "JALEN:" + value);
    }

    @Test
    void multiModeMeasuresWallClockTime() throws Exception {
        double value = timeSleepTarget("multi");
        // Wall-clock time includes the whole sleep, so it reaches at least SLEEP_NS.
        assertTrue(value >= SLEEP_NS, "JALEN:" + value);
    }

    @Test
    void simpleJalenIsMeasuredInsteadOfMain() throws Exception {
        Run r = run("single," + JalenFirstTarget.class.getName(), JalenFirstTarget.class);
        assertEquals(0, r.exit(), r.err());
        assertEquals(3, r.out().size(), r.out().toString());
        assertEquals("in SimpleJalen", r.out().get(0));
        // The JALEN line sits between the two prints, so measuring stops when SimpleJalen returns
        // and before main goes on.
        jalen(r.out().get(1));
        assertEquals("after SimpleJalen", r.out().get(2));
    }

    @Test
    void badArgumentsStopTheJvm() throws Exception {
        // "fast" is not a known mode, so the JVM must exit nonzero before main prints.
        Run r = run("fast," + SleepTarget.class.getName(), SleepTarget.class);
        assertNotEquals(0, r.exit());
        assertTrue(r.err().contains("Please provide 2 comma-separated arguments"), r.err());
        assertFalse(r.out().contains("main done"), r.out().toString());
    }

    @Test
    void classWithoutMainOrSimpleJalenLoadsUnchanged() throws Exception {
        // Printer is the instrumented class but JalenFirstTarget runs, so no JALEN line appears.
        Run r = run("multi," + JalenFirstTarget.Printer.class.getName(), JalenFirstTarget.class);
        assertEquals(0, r.exit(), r.err());
        assertEquals(List.of("in SimpleJalen", "after SimpleJalen"), r.out());
    }
}
