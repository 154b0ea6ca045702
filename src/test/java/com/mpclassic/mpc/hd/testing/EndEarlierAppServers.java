package com.mpclassic.mpc.hd.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

import sia.filetransfer.pcserver.server.WebServer;
import sia.filetransfer.pcserver.server.WebServerRoutesTest;

/**
 * Runs before each test's app start. Every app start runs a web server, and all tests share one JVM,
 * so this waits for the earlier starts' background steps and ends the servers they left listening:
 * each test's own start then gets the port. Registered in META-INF/services.
 */
public class EndEarlierAppServers implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            WebServerRoutesTest.awaitAppStart();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // by name, so that the servers of other sandboxes' classes end too
                if (!t.getClass().getName().equals(WebServer.class.getName())) continue;
                Field port = t.getClass().getDeclaredField("port");
                port.setAccessible(true);
                // its accept loop ends at the next connection once it is interrupted
                t.interrupt();
                for (int i = 0; i < 100 && t.isAlive(); i++) {
                    try (Socket wake = new Socket("127.0.0.1", port.getInt(t))) {
                    } catch (IOException notListening) {
                    }
                    t.join(50);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
