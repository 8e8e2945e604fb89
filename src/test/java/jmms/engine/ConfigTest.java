package jmms.engine;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import jmms.engine.api.ApiProtocol;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The platform jobs of the test app directory src/test/apps/config: config files, extra data
 * sources, entities from the database, remote entities and the H2 console.
 */
public class ConfigTest extends ServerTestBase {

    /**
     * The api protocol "v2" (a bean of src/test/resources), serving the api again at /v2.
     */
    public static class V2 implements ApiProtocol {
    }

    @BeforeClass
    public static void start() throws Exception {
        // The remote service "self" is this server's own api, "http://localhost:${server.port}/api".
        System.setProperty("app.profile", "test");
        // Both properties are set before the server starts.
        System.setProperty("jmms.config", "./src/test/apps/config/ext/config.json");
        startOnFreePort("config");
    }

    @Test
    public void configFiles() throws Exception {
        // config.json < config-test.json (profile) < config.extra.json (feature) < jmms.config file.
        assertCall(200, "\"info\":{\"title\":\"Test\",\"description\":\"External\",\"version\":\"2.0\"}", call("GET", "/api/swagger.json", null));
        // jmms.configureSecurity=false: no authentication asked.
        assertFalse(Config.get().isConfigureSecurity());
    }

    @Test
    public void extraDataSourceAndProtocol() throws Exception {
        // The log entity lives in the extra data source, so the row is also checked over JDBC in
        // plat2_report.
        assertCall(201, "\"text\":\"kept\"", call("POST", "/api/log", "{\"text\":\"kept\"}"));
        assertCall(200, "[{\"id\":1,\"text\":\"kept\"}]", call("GET", "/api/log", null));
        // The same rows are served again through the v2 protocol at /v2.
        assertCall(200, "[{\"id\":1,\"text\":\"kept\"}]", call("GET", "/v2/log", null));
        try(Connection c = DriverManager.getConnection("jdbc:h2:mem:plat2_report", "sa", "")) {
            ResultSet rs = c.createStatement().executeQuery("select text from log");
            assertTrue(rs.next());
            assertEquals("kept", rs.getString(1));
        }
        // An embedded relation to the entity of the extra data source lists only the embedded ids.
        assertCall(201, null, call("POST", "/api/log", "{\"text\":\"other\"}"));
        String note = id(call("POST", "/api/note", "{\"text\":\"logged\",\"logIds\":[1]}"));
        assertCall(200, "[{\"id\":1,\"text\":\"kept\"}]", call("GET", "/api/note/" + note + "/logs", null));
    }

    @Test
    public void entitiesFromDatabase() throws Exception {
        // The relation is expanded by its foreign key name FK_SHELF.
        assertCall(200, "{\"id\":1,\"title\":\"Cup\",\"shelfId\":1,\"FK_SHELF\":{\"id\":1,\"name\":\"Top\"}}", call("GET", "/api/item/1?expand=FK_SHELF", null));
    }

    @Test
    public void remoteEntity() throws Exception {
        // The new id is cut out of the body with a regex. remote_note then reads the note back
        // through the remote service.
        String id = call("POST", "/api/note", "{\"text\":\"far\"}").body().replaceFirst("^\\{\"id\":(\\d+),.*", "$1");
        assertCall(200, "\"text\":\"far\"", call("GET", "/api/remote_note/" + id, null));
        assertCall(200, "\"text\":\"far\"", call("GET", "/api/remote_note", null));
        // calc on the remote entity fills price with 1.5.
        assertCall(200, "\"price\":1.5", call("POST", "/api/remote_note/calc?type=create", "{\"id\":null,\"text\":\"X\",\"price\":null}"));
    }

    @Test
    public void h2Console() throws Exception {
        // The H2 console is served under /$db/.
        assertCall(200, "<title>H2 Console</title>", call("GET", "/$db/", null));
    }
}
