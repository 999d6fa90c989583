/*
 * Registers itself as an application listener service whose appFilter property holds an OSGi
 * filter. It prints a line to standard output for each application created or being deleted. The
 * held registration makes register and unregister idempotent, so one instance has at most one
 * registration at a time.
 */
package test.bje.cp.eventstool;

import com.bje.cp.app.appmodel.ApplicationService;
import com.bje.cp.app.guimodel.ApplicationListener;
import com.bje.cp.sys.config.DefaultCPConfigurable;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceRegistration;

public class ApplicationListenerImpl implements ApplicationListener {
	private BundleContext bc = null;
	private ServiceRegistration reg = null;
	private Filter filter = null;

	public ApplicationListenerImpl(BundleContext bc) {
		this.bc = bc;
	}

	/**
	 * A call while already registered is ignored, even with a different filter string. A malformed
	 * string makes createFilter throw before anything is registered.
	 */
	protected void register(String filterStr) throws Exception {
		if (reg != null)
			return;
		filter = bc.createFilter(filterStr);
		Hashtable props = new Hashtable();
		System.out.println("[APPLISTENER] register: " + filter);
		// The parsed Filter object, not the string, is published.
		props.put("appFilter", filter);
		reg = bc.registerService(ApplicationListener.class.getName(), this,
				props);
	}

	protected void unregister() {
		if (reg == null) {
			return;
		}
		System.out.println("[APPLISTENER] unregister: " + filter);
		reg.unregister();
		reg = null;
	}

	/**
	 * The cast reads type and instance id; a service of another class throws ClassCastException
	 * here.
	 */
	public void applicationCreated(ApplicationService appService) {
		System.out.println("[APPLISTENER] [CREATED] "
				+ ((DefaultCPConfigurable) appService).getType() + " "
				+ ((DefaultCPConfigurable) appService).getInstanceId());

	}

	public void applicationDeleting(ApplicationService appService) {
		System.out.println("[APPLISTENER] [DELETING] "
				+ ((DefaultCPConfigurable) appService).getType() + " "
				+ ((DefaultCPConfigurable) appService).getInstanceId());
	}

}
