/*
 * Publishes an UpdateApplicationProtocolService implementation in the OSGi service registry while
 * the bundle runs and withdraws it on stop, keeping the registration handle between the two
 * callbacks.
 */
package swup.ma.client.updateapplicationprotocol;

import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private ServiceRegistration<UpdateApplicationProtocolService> aUpdateApplicationProtocolServiceRegistration;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext pBundleContext) throws Exception {
        // A handle left from an earlier start is unregistered first, so this activator holds at
        // most one registration.
        if (aUpdateApplicationProtocolServiceRegistration != null) {
            aUpdateApplicationProtocolServiceRegistration.unregister();
        }
        aUpdateApplicationProtocolServiceRegistration = pBundleContext.registerService(UpdateApplicationProtocolService.class, new UpdateApplicationProtocolServiceImpl(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext pBundleContext) throws Exception {
        if (aUpdateApplicationProtocolServiceRegistration != null) {
            aUpdateApplicationProtocolServiceRegistration.unregister();
        }
        // Clearing the handle keeps a later start or stop from unregistering it again.
        aUpdateApplicationProtocolServiceRegistration = null;
    }
}
