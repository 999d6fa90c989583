/*
 * Stand-in for the OSGi runtime's console, the stubs bundle's activator. Once the framework has
 * started, it reads lines from standard input: "<group> <command> [args...]" runs a command of the
 * registered PluggableCommands group of that name, "help" shows every group. End of input, or
 * "exit", stops the framework. It also publishes the platform's stand-in, the group "cp".
 */
package stubs;

import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;

public class Console implements BundleActivator, FrameworkListener, Runnable {
    private BundleContext bc = null;

    public void start(BundleContext bc) {
        this.bc = bc;
        Hashtable<String, String> props = new Hashtable<>();
        props.put("group", Platform.GROUP_NAME);
        props.put("description", Platform.HELP);
        bc.registerService(PluggableCommands.class.getName(), new Platform(bc), props);
        bc.addFrameworkListener(this);
    }

    public void stop(BundleContext bc) {
    }

    public void frameworkEvent(FrameworkEvent event) {
        if (event.getType() == FrameworkEvent.STARTED) {
            Thread reader = new Thread(this, "console");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
                execute(line.trim().split("\\s+"));
            }
            bc.getBundle(0).stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void execute(String[] words) throws Exception {
        boolean found = words[0].isEmpty();
        ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), null);
        for (int i = 0; refs != null && i < refs.length; i++) {
            PluggableCommands group = (PluggableCommands) bc.getService(refs[i]);
            if (words[0].equals("help")) {
                System.out.println(group.getGroupName() + "\t" + group.getGroupHelpMessage());
                CommandInfo[] infos = group.getCommandsInfo();
                for (int j = 0; j < infos.length; j++) {
                    System.out.println("  " + String.join(",", infos[j].names) + "\t"
                            + infos[j].description + "\t" + String.join(" ", infos[j].params));
                }
                found = true;
            } else if (group.getGroupName().equals(words[0])) {
                group.executeCommand(words.length > 1 ? words[1] : "",
                        Arrays.copyOfRange(words, Math.min(2, words.length), words.length), System.out);
                found = true;
            }
            bc.ungetService(refs[i]);
        }
        if (!found) {
            System.out.println("Unknown group: " + words[0]);
        }
    }
}
