/*
 * Bundle activator that publishes an EventsTool as a pluggable console command service on start.
 * On stop it withdraws that service and has the tool drop its own registrations.
 */
package test.bje.cp.eventstool;

import com.prosyst.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    private EventsTool tool = null;
    private ServiceRegistration reg = null;

    /**
     * The group and description properties reuse the tool's constants, so the registration
     * advertises the same group name the tool reports.
     */
    public void start(BundleContext bc) throws Exception {
        tool = new EventsTool(bc);
        @SuppressWarnings("unchecked")
        Hashtable reg_props = new Hashtable(3);
        reg_props.put("group", EventsTool.GROUP_NAME);
        reg_props.put("description", EventsTool.HELP);
        reg = bc.registerService(PluggableCommands.class.getName(), tool,
                reg_props);
    }

    public void stop(BundleContext bc) throws Exception {
        if (reg != null) {
            reg.unregister();
        }
        reg = null;

        // This runs after the command service is withdrawn, and releases the tool's event handler
        // and application listener.
        tool.cleanup();
        tool = null;
    }
}
