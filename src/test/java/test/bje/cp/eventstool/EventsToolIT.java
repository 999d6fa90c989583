/*
 * Boots an embedded Felix framework with the bundles found in target, feeds console lines through
 * a replaced System.in and captures System.out in a buffer so each test can assert on the printed
 * text. start() swaps the standard streams, configures auto-deployment and adds a service listener
 * before any bundle is deployed, so every EventHandler registration, change and withdrawal shows
 * up as a "handler" line. run() waits for the framework to stop, which the console does once its
 * input ends, and returns everything printed. restore() puts the JVM-wide streams back after each
 * test.
 */
package test.bje.cp.eventstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.AllServiceListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built bundles in Felix, deployed from target/ as the README's start command does, with
 * the stand-in console reading the given lines. Changes to EventHandler services are printed too.
 */
public class EventsToolIT {
    /**
     * Saved so restore() can reinstate the JVM-wide streams that start() replaces.
     */
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    /**
     * JUnit 4 makes a new instance for each test method, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Framework start(InputStream console) throws Exception {
        System.setIn(console);
        // Autoflush makes every println reach the buffer at once; the streams must be swapped
        // before start(), because the console thread opens System.in only once, on STARTED.
        System.setOut(new PrintStream(printed, true));
        Map<String, String> config = new HashMap<>();
        // Every bundle JAR in target is installed and started.
        config.put("felix.auto.deploy.dir", "target");
        config.put("felix.auto.deploy.action", "install,start");
        config.put("org.osgi.framework.storage", "target/felix-cache");
        // Clears the cache at init, so bundles left over from an earlier run are not reused.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework felix = new FrameworkFactory().newFramework(config);
        // init() without start() gives a system bundle context while no other bundle runs yet, so
        // the listener below sees the first handler registration.
        felix.init();
        // REGISTERED and MODIFIED both print the current topics, for example "handler
        // [com/bje/update]"; only UNREGISTERING prints "gone".
        felix.getBundleContext().addServiceListener((AllServiceListener) event -> System.out.println("handler "
                + (event.getType() == ServiceEvent.UNREGISTERING ? "gone"
                        : Arrays.toString((String[]) event.getServiceReference().getProperty("event.topics")))),
                "(objectClass=org.osgi.service.event.EventHandler)");
        AutoProcessor.process(config, felix.getBundleContext());
        // Fires STARTED, which is when the console begins reading lines.
        felix.start();
        return felix;
    }

    private String run(String... lines) throws Exception {
        // After the last line readLine returns null, which ends the console loop and stops bundle
        // 0.
        Framework felix = start(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
        // If ten seconds pass first, waitForStop returns WAIT_TIMEDOUT and the assertion fails.
        assertEquals(FrameworkEvent.STOPPED, felix.waitForStop(10000).getType());
        return printed.toString();
    }

    @After
    public void restore() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    @Test
    public void commandGroupIsPublishedWhileTheBundleRuns() throws Exception {
        // The pipe stays open, so the console blocks in readLine and the framework keeps running
        // while the test inspects services; closing it at the end stops the framework.
        PipedOutputStream console = new PipedOutputStream();
        Framework felix = start(new PipedInputStream(console));
        String group = "com.prosyst.util.pcommands.PluggableCommands";
        // The filter picks the tool's group out of the registered groups, since the "cp" group is
        // registered too.
        ServiceReference<?>[] refs = felix.getBundleContext().getServiceReferences(group, "(group=bjee)");
        assertEquals("This group enabled bje events commands", refs[0].getProperty("description"));
        Bundle tool = refs[0].getBundle();
        Object commands = felix.getBundleContext().getService(refs[0]);
        for (String command : new String[] { "reg", "appreg" }) {
            // Called through reflection, so the test needs no cast to the interface as the bundles
            // load it.
            commands.getClass().getMethod("executeCommand", String.class, String[].class, PrintStream.class)
                    .invoke(commands, command, new String[0], System.out);
        }
        // The command group plus the services that reg and appreg register.
        assertEquals(3, tool.getRegisteredServices().length);
        tool.stop();
        // Stopping the bundle withdraws every service it registered, so none remain.
        assertNull(tool.getRegisteredServices());
        assertNull(felix.getBundleContext().getServiceReferences(group, "(group=bjee)"));
        console.close();
        assertEquals(FrameworkEvent.STOPPED, felix.waitForStop(10000).getType());
    }

    @Test
    public void helpShowsEachGroupAndItsCommands() throws Exception {
        // "nogroup" matches no registered group, which produces the last assertion.
        String out = run("help", "nogroup ls");
        assertTrue(out.contains("bjee\tThis group enabled bje events commands\n"));
        for (String command : new String[] { "ls", "reg", "unreg", "appreg", "appunreg" }) {
            assertTrue(out.contains("\n  " + command + "\t"));
        }
        assertTrue(out.contains("\nUnknown group: nogroup\n"));
    }

    @Test
    public void lsMarksTheSelectedTopics() throws Exception {
        String out = run("bjee reg 2", "bjee ls");
        assertTrue(out.contains("[0]\t \tcom/bje/config/*\n[1]\t \tcom/bje/update\n"
                + "[2]\t[R]\tcom/bje/app/*\n[3]\t \tcom/bje/fwh/*\n"));
    }

    @Test
    public void regSelectsTopicsForTheHandler() throws Exception {
        // Traced: "reg 1" adds update; a bare reg adds the other three in index order and the
        // handler then lists all four; repeating 1 is refused; 9 is out of range; "x" fails to
        // parse as a number.
        assertTrue(run("bjee reg 1", "bjee reg", "bjee reg 1", "bjee reg 9", "bjee reg x").startsWith(
                "Register com/bje/update\nhandler [com/bje/update]\n"
                + "Register com/bje/config/*\nRegister com/bje/app/*\nRegister com/bje/fwh/*\n"
                + "handler [com/bje/update, com/bje/config/*, com/bje/app/*, com/bje/fwh/*]\n"
                + "com/bje/update already registered\nERROR: Unknown topic. Must be 0..3\n"
                + "ERROR: For input string: \"x\"\n"));
    }

    @Test
    public void unregUnselectsTopicsAndWithdrawsTheHandler() throws Exception {
        // A bare unreg withdraws the remaining topics and then the handler; a later "unreg 1"
        // finds nothing selected.
        String out = run("bjee reg", "bjee unreg 1", "bjee unreg", "bjee unreg 1");
        assertTrue(out.contains("Unregister com/bje/update\n"
                + "handler [com/bje/config/*, com/bje/app/*, com/bje/fwh/*]\n"
                + "Unregister com/bje/config/*\nUnregister com/bje/app/*\nUnregister com/bje/fwh/*\n"
                + "handler gone\ncom/bje/update not registered\n"));
    }

    @Test
    public void eventsOnSelectedTopicsArePrinted() throws Exception {
        // Only topics 1 and 0 are selected, so com/bje/fwh/x is not printed, and version=3 is
        // posted after a bare unreg.
        String out = run("bjee reg 1", "cp post com/bje/update version=2", "bjee reg 0",
                "cp post com/bje/config/net a=1", "cp post com/bje/fwh/x b=1", "bjee unreg",
                "cp post com/bje/update version=3");
        assertTrue(out.contains("[Event] ----- com/bje/update\n") && out.contains("\n version=2\n"));
        assertTrue(out.contains("[Event] ----- com/bje/config/net\n") && out.contains("\n a=1\n"));
        assertFalse(out.contains("b=1") || out.contains("version=3"));
    }

    @Test
    public void appListenerPrintsTheApplicationsItsFilterMatches() throws Exception {
        // A bare appreg uses (appType=*); the video filter skips g2; "(appType=" is not a valid
        // filter, so registering fails; v3 is created after the last unregister.
        String out = run("bjee appreg", "cp create game g1", "cp delete game g1", "bjee appunreg",
                "bjee appreg (appType=video)", "cp create game g2", "cp create video v1", "bjee appunreg",
                "bjee appreg (appType=", "bjee appunreg", "bjee appunreg", "cp create video v3");
        // The check stops at "Failed to register: " because the text that follows comes from the
        // filter parser.
        assertTrue(out.startsWith("[APPLISTENER] register: (appType=*)\n"
                + "[APPLISTENER] [CREATED] game g1\n[APPLISTENER] [DELETING] game g1\n"
                + "[APPLISTENER] unregister: (appType=*)\n[APPLISTENER] register: (appType=video)\n"
                + "[APPLISTENER] [CREATED] video v1\n[APPLISTENER] unregister: (appType=video)\n"
                + "Failed to register: "));
        assertFalse(out.contains("v3") || out.contains("g2"));
    }
}
