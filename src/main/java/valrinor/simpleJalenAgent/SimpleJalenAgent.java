/*
 * A Java agent that rewrites one named class as it loads so that a single method prints its own
 * running time. premain reads a mode and a fully qualified class name, stores them in static
 * fields, and registers a transformer. For the matching class, the transformer parses the bytes
 * with Javassist, picks the method to time, and has injectJalen add static fields plus code at the
 * method's start and end. Single mode measures the current thread's CPU time through ThreadMXBean,
 * and multi mode measures wall-clock time with System.nanoTime. Either way the nanosecond
 * difference is printed as "JALEN:" followed by a double.
 */
package valrinor.simpleJalenAgent;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;

public class SimpleJalenAgent {

    /**
     * Set once in premain before the transformer is registered, then read by injectJalen to choose
     * the timing code.
     */
    private static Boolean single = true;
    private static String targetClass = "";

    public static void premain(String agentArgs, Instrumentation inst) {
        // For example, "multi,com.example.Foo" gives mode multi and target com.example.Foo.
        String[] args = agentArgs.split(",");
        if (args.length != 2 || !(args[0].equals("single") || args[0].equals("multi"))) {
            throw new IllegalArgumentException("Please provide 2 comma-separated arguments: single|multi, packageName.className");
        }
        if (args[0].equals("multi")) {
            single = false;
        }
        targetClass = args[1];
        inst.addTransformer(jalenInjector());
    }

    private static ClassFileTransformer jalenInjector() {
        return new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
                // The JVM passes internal names with slashes, so com.example.Foo is compared as
                // com/example/Foo.
                if (className.equals(targetClass.replace(".", "/"))) {
                    ClassPool pool = ClassPool.getDefault();
                    CtClass cl = null;
                    try {
                        // Parses the bytes being loaded rather than looking the class up on the
                        // classpath.
                        cl = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
                        CtBehavior[] methods = cl.getDeclaredBehaviors();
                        CtBehavior targetMethod = null;
                        boolean foundJalen = false;
                        // A method named SimpleJalen takes precedence over main
                        for (CtBehavior method : methods) {
                            // Skips abstract, native or bodiless behaviors, which cannot take
                            // inserted code.
                            if (!method.isEmpty()) {
                                switch (method.getName()) {
                                    case "SimpleJalen":
                                        targetMethod = method;
                                        foundJalen = true;
                                        break;
                                    case "main":
                                        targetMethod = method;
                                        break;
                                }
                                // Stopping only on SimpleJalen lets a later SimpleJalen still
                                // replace an earlier main. Among several non-empty main overloads,
                                // the last one wins.
                                if (foundJalen) break;
                            }
                        }
                        injectJalen(cl, targetMethod);
                        classfileBuffer = cl.toBytecode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cl != null) {
                            // Removes the class from the shared default pool so it is not kept
                            // cached there.
                            cl.detach();
                        }
                    }
                }
                return classfileBuffer;
            }

            private void injectJalen(CtClass clazz, CtBehavior method) throws CannotCompileException, NotFoundException {
                if (method == null) throw new IllegalArgumentException("Method to be injected cannot be null!");
                // Exits the JVM with status 1 if thread CPU time is unsupported, and enables
                // measurement if it is off.
                String singleJalenPre = "if (!simplejalen_mxbean.isCurrentThreadCpuTimeSupported()) {" +
                        "\tSystem.out.println(\"Current thread CPU time is not supported on this JVM\");" +
                        "\tSystem.exit(1);" +
                        "}" +
                        "if (!simplejalen_mxbean.isThreadCpuTimeEnabled()) {" +
                        "\tsimplejalen_mxbean.setThreadCpuTimeEnabled(true);" +
                        "}" +
                        "simplejalen_start = simplejalen_mxbean.getCurrentThreadCpuTime();";

                String singleJalenPost = "simplejalen_end = simplejalen_mxbean.getCurrentThreadCpuTime();";

                String multiJalenPre = "simplejalen_start = System.nanoTime();";
                String multiJalenPost = "simplejalen_end = System.nanoTime();";

                // For example, start 1000 and end 4500 print JALEN:3500.0.
                String jalenPost = "double simplejalen_fitnessValue = Long.valueOf(simplejalen_end - simplejalen_start).doubleValue();" +
                        "System.out.println(\"JALEN:\" + simplejalen_fitnessValue);";

                // Javassist compiles the inserted snippets separately, so their locals cannot be
                // shared. Static fields carry the start value to the end code in static and
                // instance methods alike.
                CtField simplejalen_start = new CtField(CtClass.longType, "simplejalen_start", clazz);
                CtField simplejalen_end = new CtField(CtClass.longType, "simplejalen_end", clazz);
                simplejalen_start.setModifiers(Modifier.STATIC);
                simplejalen_end.setModifiers(Modifier.STATIC);
                clazz.addField(simplejalen_start);
                clazz.addField(simplejalen_end);

                if (single) {
                    CtClass threadMXBeanClass = ClassPool.getDefault().get("java.lang.management.ThreadMXBean");
                    CtField simplejalen_mxbean = new CtField(threadMXBeanClass, "simplejalen_mxbean", clazz);
                    simplejalen_mxbean.setModifiers(Modifier.STATIC);
                    CtClass managementFactoryClass = ClassPool.getDefault().get("java.lang.management.ManagementFactory");
                    // The field is filled in the class's static initializer by calling
                    // ManagementFactory.getThreadMXBean().
                    clazz.addField(simplejalen_mxbean, CtField.Initializer.byCall(
                            managementFactoryClass,
                            "getThreadMXBean"
                    ));

                    method.insertBefore(singleJalenPre);
                    // insertAfter code runs only on a normal return, so a method that throws
                    // prints no time.
                    method.insertAfter(singleJalenPost + jalenPost);
                } else {
                    method.insertBefore(multiJalenPre);
                    method.insertAfter(multiJalenPost + jalenPost);
                }
            }
        };
    }
}
