// Stand-in for the client platform: registers the manifest and event service stand-ins. The
// framework withdraws them when the bundle stops.
package stubs;

import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext pBundleContext) {
        pBundleContext.registerService(ManifestService.class, new ManifestServiceStub(), null);
        pBundleContext.registerService(EventService.class, new EventServiceStub(), null);
    }

    @Override
    public void stop(BundleContext pBundleContext) {
    }
}
