package valrinor.simpleJalenAgent;

// Target for the agent: main waits on another thread that sleeps, and does little work itself.
public class SleepTarget {

    static final long SLEEP_MS = 500;

    public static void main(String[] args) throws InterruptedException {
        Thread sleeper = new Thread(() -> {
            try {
                Thread.sleep(SLEEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        sleeper.start();
        // Main blocks here, so its CPU time stays far under SLEEP_MS while wall time exceeds it.
        sleeper.join();
        System.out.println("main done");
    }
}
