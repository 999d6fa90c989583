/*
 * Stand-in for the platform, the console group "cp": posts events through the EventAdmin service,
 * and creates or deletes applications, handing each to the registered ApplicationListener services
 * whose "appFilter" matches its properties.
 */
package stubs;

import com.bje.cp.app.appmodel.ApplicationService;
import com.bje.cp.app.guimodel.ApplicationListener;
import com.bje.cp.sys.config.DefaultCPConfigurable;
import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Platform implements PluggableCommands {
    public static final String GROUP_NAME = "cp";
    public static final String HELP = "Platform stand-in: posts events, creates and deletes applications";

    private final BundleContext bc;

    public Platform(BundleContext bc) {
        this.bc = bc;
    }

    public void executeCommand(String command, String[] args, PrintStream out) {
        try {
            Map<String, String> props = new HashMap<>();
            if (command.equals("post")) {
                for (int i = 1; i < args.length; i++) {
                    String[] pair = args[i].split("=", 2);
                    props.put(pair[0], pair[1]);
                }
                ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
                ((EventAdmin) bc.getService(ref)).sendEvent(new Event(args[0], props));
                bc.ungetService(ref);
            } else if (command.equals("create") || command.equals("delete")) {
                Application app = new Application(args[0], args[1]);
                props.put("appType", args[0]);
                ServiceReference[] refs = bc.getServiceReferences(ApplicationListener.class.getName(), null);
                for (int i = 0; refs != null && i < refs.length; i++) {
                    Filter filter = (Filter) refs[i].getProperty("appFilter");
                    if (filter == null || filter.matches(props)) {
                        ApplicationListener listener = (ApplicationListener) bc.getService(refs[i]);
                        if (command.equals("create")) {
                            listener.applicationCreated(app);
                        } else {
                            listener.applicationDeleting(app);
                        }
                        bc.ungetService(refs[i]);
                    }
                }
            }
        } catch (Exception e) {
            out.println("ERROR: " + e);
        }
    }

    public CommandInfo[] getCommandsInfo() {
        return new CommandInfo[] {
                new CommandInfo(new String[] { "post" }, "Send an event",
                        new String[] { "<topic>", "[key=value ...]" }),
                new CommandInfo(new String[] { "create" }, "Create an application",
                        new String[] { "<type>", "<instanceId>" }),
                new CommandInfo(new String[] { "delete" }, "Delete an application",
                        new String[] { "<type>", "<instanceId>" }) };
    }

    public String getGroupHelpMessage() {
        return HELP;
    }

    public String getGroupName() {
        return GROUP_NAME;
    }

    private static class Application extends DefaultCPConfigurable implements ApplicationService {
        Application(String type, String instanceId) {
            super(type, instanceId);
        }
    }
}
