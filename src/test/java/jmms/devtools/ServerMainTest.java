package jmms.devtools;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServerMainTest {

    @Test
    public void serverAnswers() throws Exception {
        Server server = ServerMain.start(0);
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/none").openConnection();
            assertEquals(404, conn.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
