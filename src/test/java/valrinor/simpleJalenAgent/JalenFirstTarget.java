package valrinor.simpleJalenAgent;

// Target for the agent: SimpleJalen is declared before main and is measured in its place.
public class JalenFirstTarget {

    /**
     * The test expects the JALEN line for this method between its output and main's.
     */
    public static void SimpleJalen() {
        Printer.say("in SimpleJalen");
    }

    public static void main(String[] args) {
        SimpleJalen();
        Printer.say("after SimpleJalen");
    }

    // Has neither main nor SimpleJalen, so the agent leaves it with its original bytes.
    static class Printer {
        static void say(String line) {
            System.out.println(line);
        }
    }
}
