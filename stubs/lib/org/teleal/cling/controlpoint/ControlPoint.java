package org.teleal.cling.controlpoint;

import org.teleal.cling.android.AndroidUpnpService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the UPnP library's control point (the library is not served by any registry):
 * execute(action) runs an action callback on a worker thread; search(searchHeader) starts a search for
 * devices, whose results go to the service's registry.
 */
public class ControlPoint {
    private final AndroidUpnpService service;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ControlPoint(AndroidUpnpService service) {
        this.service = service;
    }

    public void execute(Runnable action) {
        executor.execute(action);
    }

    public void search(org.teleal.cling.model.c.d.STAllHeader searchHeader) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                service.search();
            }
        });
    }
}
