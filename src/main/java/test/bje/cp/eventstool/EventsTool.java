/*
 * Console command group that lets an operator choose, by index, among a fixed list of event topic
 * patterns, and prints each received event with its properties to standard output. The reg and
 * unreg commands edit the chosen-topics list and then call updateHandler. That method keeps one
 * EventHandler registration whose event.topics mirrors the list, and removes it when the list
 * empties. The appreg and appunreg commands delegate to an ApplicationListenerImpl, and cleanup
 * drops both registrations.
 */
package test.bje.cp.eventstool;

import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class EventsTool implements PluggableCommands, EventHandler {
    public static final String GROUP_NAME = "bjee";
    public static final String HELP = "This group enabled bje events commands";

    private BundleContext bc = null;
    private ServiceRegistration reg = null;
    /**
     * These are the chosen topics, each a TOPICS entry held at most once. List order becomes the
     * order of event.topics.
     */
    private ArrayList registeredTopics = null;
    /**
     * The indexes that ls prints and that reg and unreg accept are positions in this array, 0 to
     * 3.
     */
    private static final String[] TOPICS = new String[] { "com/bje/config/*",
            "com/bje/update", "com/bje/app/*", "com/bje/fwh/*" };

    private ApplicationListenerImpl appListener = null;

    public EventsTool(BundleContext bc) {
        this.bc = bc;
        registeredTopics = new ArrayList();
        appListener = new ApplicationListenerImpl(bc);
    }

    protected void cleanup() {
        if (reg != null) {
            reg.unregister();
        }
        if (appListener != null) {
            appListener.unregister();
            appListener = null;
        }
        reg = null;
    }

    /**
     * Unknown command names do nothing. Any exception, such as NumberFormatException from a
     * non-numeric index or the range error, is printed as one ERROR line on out.
     */
    public void executeCommand(String command, String[] args, PrintStream out) {
        try {
            if (command.equals("ls")) {
                list(args, out);
            } else if (command.equals("reg")) {
                register(args, out);
            } else if (command.equals("unreg")) {
                unregister(args, out);
            } else if (command.equals("appreg")) {
                registerApplicationListener(args, out);
            } else if (command.equals("appunreg")) {
                unregisterApplicationListener(args, out);
            }
        } catch (Exception e) {
            out.println("ERROR: " + e.getMessage());
        }

    }

    /**
     * Entries appear in this order, and the array size 5 matches the five entries filled in.
     */
    public CommandInfo[] getCommandsInfo() {
        CommandInfo[] commands = new CommandInfo[5];
        int i = 0;
        commands[i++] = new CommandInfo(new String[] { "ls" }, "List topics",
                new String[0]);
        commands[i++] = new CommandInfo(new String[] { "reg" }, "Register topic", new String[] {
                        "topic", "all | <topic index>" });
        commands[i++] = new CommandInfo(new String[] { "unreg" },
                "Unegister topic",
                new String[] { "topic", "all | <topic index>" });
        commands[i++] = new CommandInfo(new String[] { "appreg" },
                "Register application listener",
                new String[] { "filter", "all | <ldap filter>" });
        commands[i++] = new CommandInfo(new String[] { "appunreg" },
                "Unregister application listener", new String[0]);
        return commands;
    }

    public String getGroupHelpMessage() {
        return HELP;
    }

    public String getGroupName() {
        return GROUP_NAME;
    }

    /**
     * This prints to System.out, not to a command's stream, since it runs outside any command.
     */
    public void handleEvent(Event event) {
        System.out.println("[Event] ----- " + event.getTopic());
        String[] names = event.getPropertyNames();
        for (int i = 0; i < names.length; i++) {
            System.out.println(" " + names[i] + "=" + event.getProperty(names[i]));
        }
        System.out.println("-------------");
    }

    private void list(String[] args, PrintStream out) throws Exception {
        for (int i = 0; i < TOPICS.length; i++) {
            // A topic present in registeredTopics is marked [R]; for example, after reg 1 the line
            // for com/bje/update shows [R].
            boolean registered = registeredTopics.contains(TOPICS[i]);
            out.println("[" + i + "]\t" + (registered ? "[R]" : " ") + "\t"
                    + TOPICS[i]);
        }
    }

    private void register(String[] args, PrintStream out) throws Exception {
        String t = "all";
        if (args.length > 0) {
            t = args[0];
        }

        if (t.equals("all")) {
            for (int i = 0; i < TOPICS.length; i++) {
                if (!registeredTopics.contains(TOPICS[i])) {
                    out.println("Register " + TOPICS[i]);
                    registeredTopics.add(TOPICS[i]);
                }
            }
        } else {
            int index = Integer.parseInt(t);
            if (index < 0 || index > TOPICS.length - 1) {
                throw new Exception("Unknown topic. Must be 0.."
                        + (TOPICS.length - 1));
            }
            String topic = TOPICS[index];
            if (registeredTopics.contains(topic)) {
                out.println(topic + " already registered");
                return;
            }
            out.println("Register " + topic);
            registeredTopics.add(topic);
        }

        // Reached after all even when nothing new was added, which then re-sets identical
        // properties.
        updateHandler();
    }

    private void registerApplicationListener(String[] args, PrintStream out)
            throws Exception {
        String filterStr = "all";
        if (args.length > 0) {
            filterStr = args[0];
        }
        // all becomes a presence filter on appType.
        if (filterStr.equals("all")) {
            filterStr = "(appType=*)";
        }

        // A filter syntax error is printed here instead of as an ERROR line. If a listener is
        // already registered, the new filter is silently not applied.
        try {
            appListener.register(filterStr);
        } catch (Exception e) {
            out.println("Failed to register: " + e.getMessage());
        }
    }
    
    private void unregisterApplicationListener(String[] args, PrintStream out)
        throws Exception {
        appListener.unregister();   
    }

    private void unregister(String[] args, PrintStream out) throws Exception {
        String t = "all";
        if (args.length > 0) {
            t = args[0];
        }

        // all prints and empties the whole list. Unlike reg, a single index that is not registered
        // prints a note and still reaches updateHandler.
        if (t.equals("all")) {
            for (int i = 0; i < registeredTopics.size(); i++) {
                out.println("Unregister " + registeredTopics.get(i));
            }
            registeredTopics.clear();
        } else {
            int index = Integer.parseInt(t);
            if (index < 0 || index > TOPICS.length - 1) {
                throw new Exception("Unknown topic. Must be 0.."
                        + (TOPICS.length - 1));
            }
            String topic = TOPICS[index];
            if (registeredTopics.contains(topic)) {
                out.println("Unregister " + topic);
                registeredTopics.remove(topic);
            } else {
                out.println(topic + " not registered");
            }
        }

        updateHandler();
    }

    // Registers, updates or removes the event handler service to match the registered topics
    private void updateHandler() {
        // An empty list removes the registration instead of publishing an empty topics array.
        if (registeredTopics.size() == 0) {
            if (reg != null) {
                reg.unregister();
                reg = null;
            }
        } else {
            // The list is copied into a String array to serve as the event.topics value.
            String[] topics = new String[registeredTopics.size()];
            for (int i = 0; i < registeredTopics.size(); i++) {
                topics[i] = (String) registeredTopics.get(i);
            }
            @SuppressWarnings("unchecked")
            Hashtable props = new Hashtable(2);
            props.put("event.topics", topics);
            if (reg == null) {
                reg = bc.registerService(EventHandler.class.getName(), this,
                        props);
            } else {
                // An existing registration gets its properties replaced, so the same service stays
                // registered with the new topic set.
                reg.setProperties(props);
            }
        }
    }
}
