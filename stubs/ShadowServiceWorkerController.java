/*
 * Stand-in for the device's WebView provider behind ServiceWorkerController, which the
 * Robolectric host does not have: getInstance() hands out one plain controller that keeps the
 * settings and the client the app sets. Registered in robolectric.properties.
 */
package stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final HostController INSTANCE = new HostController();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    /** The controller the host hands out; the client the app set is kept for the host to call. */
    public static final class HostController extends ServiceWorkerController {
        private final HostSettings settings = new HostSettings();
        public volatile ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    static final class HostSettings extends ServiceWorkerWebSettings {
        private int cacheMode;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
