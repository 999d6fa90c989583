package test.bje.cp.eventstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/** Runs the built bundles in Felix, deployed from target/ as the README's start command does. */
public class EventsToolIT {
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Framework start(InputStream console) throws Exception {
        System.setIn(console);
        System.setOut(new PrintStream(printed, true));
        Map<String, String> config = new HashMap<>();
        config.put("felix.auto.deploy.dir", "target");
        config.put("felix.auto.deploy.action", "install,start");
        config.put("org.osgi.framework.storage", "target/felix-cache");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework felix = new FrameworkFactory().newFramework(config);
        felix.init();
        AutoProcessor.process(config, felix.getBundleContext());
        felix.start();
        return felix;
    }

    @After
    public void restore() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    @Test
    public void commandGroupIsPublishedWhileTheBundleRuns() throws Exception {
        PipedOutputStream console = new PipedOutputStream();
        Framework felix = start(new PipedInputStream(console));
        String group = "com.prosyst.util.pcommands.PluggableCommands";
        ServiceReference<?>[] refs = felix.getBundleContext().getServiceReferences(group, "(group=bjee)");
        assertEquals("This group enabled bje events commands", refs[0].getProperty("description"));
        Bundle tool = refs[0].getBundle();
        Object commands = felix.getBundleContext().getService(refs[0]);
        for (String command : new String[] { "reg", "appreg" }) {
            commands.getClass().getMethod("executeCommand", String.class, String[].class, PrintStream.class)
                    .invoke(commands, command, new String[0], System.out);
        }
        assertEquals(3, tool.getRegisteredServices().length);
        tool.stop();
        assertNull(tool.getRegisteredServices());
        assertNull(felix.getBundleContext().getServiceReferences(group, null));
        console.close();
        felix.stop();
        assertEquals(FrameworkEvent.STOPPED, felix.waitForStop(10000).getType());
    }
}
