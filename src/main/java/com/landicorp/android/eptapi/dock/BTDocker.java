/*
 * BTDocker hands out one Bluetooth docker per package name and one DockPort per package, docker
 * and port name. Both are cached in static concurrent maps. Each lookup holds the map's lock
 * across the containsKey, get and put steps, so concurrent callers with the same key receive the
 * same object.
 */
package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BTDocker extends Docker {
    private final static Logger logger = Logger.getLogger(BTDocker.class);

    /**
     * Docker instances, keyed by package name combined with DOCKER_BT.
     */
    private static Map<String, BTDocker> DOCKERS = new ConcurrentHashMap<String, BTDocker>();

    /**
     * Static and shared by every BTDocker. Because the key includes the package and docker names,
     * each docker's ports stay separate.
     */
    private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<String, DockPort>();

    public static BTDocker getInstance() {
        // Uses the master controller's default app name as the package.
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    public static BTDocker getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        synchronized (DOCKERS) {
            String key = DeviceKeys.createKey(packageName, DOCKER_BT);
            if (DOCKERS.containsKey(key)) {
                return DOCKERS.get(key);
            } else {
                BTDocker r = new BTDocker(packageName, DOCKER_BT);
                DOCKERS.put(key, r);
                return r;
            }
        }
    }

    /**
     * Private so that getInstance remains the only way to obtain an instance.
     */
    private BTDocker(String packageName, String dockerName) {
        super(packageName, dockerName);
    }

    public DockPort getDockPort(String portName) {
        Precondition.checkNotEmpty(portName);
        synchronized (SERIAL_PORTS) {
            String key = DeviceKeys.createKey(packageName, dockerName, portName);
            DockPort result;
            if (SERIAL_PORTS.containsKey(key)) {
                result = SERIAL_PORTS.get(key);
            } else {
                result = new DockPort(packageName, dockerName, portName);
                SERIAL_PORTS.put(key, result);
            }
            return result;
        }
    }
}
