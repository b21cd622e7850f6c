/*
 * Checks that NetworkProvider reports failures to its Listener both for an error status from
 * AppHost's server and for an HTTP 200 whose body isn't the expected answer. Every listener
 * callback is recorded by name, and assertFailures waits for a given number of calls, then
 * requires each one to be onLoadingFailed.
 */
package com.renvovia.audiotraffichills.providers;

import static org.junit.Assert.assertEquals;

import com.renvovia.audiotraffichills.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkProviderTest {

    private final List<String> calls = new ArrayList<>();

    private NetworkProvider provider() {
        // The dynamic proxy implements Listener and records the name of every method called on it,
        // so an unexpected success callback would also be caught.
        return new NetworkProvider((NetworkProvider.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NetworkProvider.Listener.class}, (proxy, method, args) -> calls.add(method.getName())));
    }

    private void assertFailures(int count) {
        // The wait needs exactly count calls; further callbacks arriving later would not be seen
        // by this check.
        AppHost.runUntil("the answers", () -> calls.size() == count);
        for (String call : calls) {
            assertEquals("onLoadingFailed", call);
        }
    }

    @Test
    public void errorStatusIsAFailure() {
        // AppHost's server answers loadReports with these arguments with an error status.
        AppHost.server();
        provider().loadReports(0, 0, 27.91, -82.35, 999, "phone");
        assertFailures(1);
    }

    @Test
    public void unexpectedBodyIsAFailure() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // server property.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The status code is 200 but the body holds a status the provider doesn't accept, so
            // both the register and the sponsor calls must fail.
            byte[] body = "{\"status\":\"refused\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty(NetworkProvider.SERVER_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");
            NetworkProvider provider = provider();
            provider.registerDevice("phone", "id", 0, 0);
            provider.loadSponsor(0, 0, 27.91, -82.35);
            assertFailures(2);
        } finally {
            // The server is stopped in finally so that a failed assertion doesn't leave it
            // running.
            server.stop(0);
        }
    }
}
