/*
 * Tests licence handling against this machine only. The first test checks that ScannerWrapper's
 * renew and expire calls return a refused result and false, rather than throwing, when
 * LicenseManager cannot start. The second test starts an HTTP server on a free loopback port that
 * records each request path and body and answers every request with a FAIL body. It then checks
 * the auth states ConnectionManager reports for register and renew, and for an expire sent to port
 * 9.
 */
package com.norsania.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsania.license.data.KeyFileInfo;
import com.norsania.license.data.LicenseRequestResult;
import com.norsania.license.data.LicenseUsageRequestResult;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void licenceFlowsRefuseWithoutTheEngineKey() {
        // Getting the wrapper first makes library loading happen, or fail and be logged, before
        // LicenseManager is asked for.
        ScannerWrapper wrapper = ScannerWrapper.getInstance();
        assertThrows(ScannerInitExceptionWrapper.class, LicenseManager::getInstance);
        // renewClient is called twice, and each call builds its own refused result.
        assertEquals(ConnectionManager.AuthState.DISCONNECTED, wrapper.renewClient().getAuthState());
        assertEquals(LicenseUsageRequestResult.FAIL, wrapper.renewClient().getResult());
        assertFalse(wrapper.expireClient());
    }

    /** A licence server on this machine that refuses every request: FAIL for register, 403 for the rest. */
    @Test
    void connectionManagerReportsARefusingServer() throws Exception {
        List<String> paths = new ArrayList<>();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stores the path and the body separated by a space, so split(" ")[0] later recovers
            // the path.
            paths.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"result\":\"FAIL\",\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            // Paths ending in "register" get 200 and every other path gets 403, both with the same
            // FAIL body. The assertions below show that these come back as AUTH_FAIL and
            // DISCONNECTED.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("register") ? 200 : 403, body.length);
            // The length sent in the headers equals body.length, so the whole body must be written
            // before the stream closes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            KeyFileInfo key = new KeyFileInfo("client", "secret", "http://127.0.0.1:" + server.getAddress().getPort(), "2026-01-01T00:00:00.000+00:00");
            ConnectionManager connection = new ConnectionManager();
            List<Object> calls = new ArrayList<>();

            // calls::add records every callback invocation so that the assertion on calls can show
            // that none happened.
            LicenseRequestResult register = connection.request(key, ConnectionManager.Mode.REGISTER, calls::add);
            assertEquals(ConnectionManager.AuthState.AUTH_FAIL, register.getAuthState());
            assertEquals(LicenseUsageRequestResult.FAIL, register.getResult());
            // A null callback is accepted on this refused renew request.
            assertEquals(ConnectionManager.AuthState.DISCONNECTED, connection.request(key, ConnectionManager.Mode.RENEW, null).getAuthState());
            assertEquals(List.of(), calls, "a refused request calls no callback");
            assertEquals("/ocr/client/register", paths.get(0).split(" ")[0]);
            // The request body carries the key file's first two values under "id" and "auth-key".
            // The whole record is used as the failure message.
            assertTrue(paths.get(0).contains("\"id\":\"client\"") && paths.get(0).contains("\"auth-key\":\"secret\""), paths.get(0));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server bound to its
            // port.
            server.stop(0);
        }

        // This key points at port 9 with an empty last field. The expire request still comes back
        // as DISCONNECTED rather than throwing.
        KeyFileInfo gone = new KeyFileInfo("client", "secret", "http://127.0.0.1:9", "");
        assertEquals(ConnectionManager.AuthState.DISCONNECTED, new ConnectionManager().request(gone, ConnectionManager.Mode.EXPIRE, null).getAuthState());
    }
}
