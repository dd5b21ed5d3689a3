// Stand-in for the client platform's generic library: OSGi service lookup.
package com.sonymobile.cs.generic.servicelookup;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class LookupServices {

    private LookupServices() {
    }

    /**
     * The service from the OSGi registry, looked up through the bundle context of the given
     * class's bundle; null when none is registered.
     */
    public static <T> T getServiceFromBundle(Class<?> pClass, Class<T> pService) {
        BundleContext vBundleContext = FrameworkUtil.getBundle(pClass).getBundleContext();
        ServiceReference<T> vReference = vBundleContext.getServiceReference(pService);
        return vReference == null ? null : vBundleContext.getService(vReference);
    }
}
