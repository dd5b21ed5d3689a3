package swup.ma.client.updateapplicationprotocol;

import com.sonymobile.cs.ma.client.api.UpdateApplicationProtocolService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers one UpdateApplicationProtocolService instance while the bundle is active.
 */
public class Activator implements BundleActivator {

    private ServiceRegistration<UpdateApplicationProtocolService> aUpdateApplicationProtocolService;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(BundleContext aBundleContext) throws Exception {
        // A registration left from an earlier start is withdrawn first, so the bundle never holds
        // more than one registration.
        if (aUpdateApplicationProtocolService != null) {
            aUpdateApplicationProtocolService.unregister();
        }
        aUpdateApplicationProtocolService = aBundleContext.registerService(UpdateApplicationProtocolService.class, new UpdateApplicationProtocolServiceImpl(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        if (aUpdateApplicationProtocolService != null) {
            aUpdateApplicationProtocolService.unregister();
        }
        // Cleared so a second stop does not unregister the same registration again.
        aUpdateApplicationProtocolService = null;
    }
}
