package jmms.engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.sql.SQLException;

import jmms.engine.migrate.DbMigrateException;
import leap.core.AppContext;
import org.eclipse.jetty.servlet.ServletContextHandler;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Migrations, js modules, named sqls, messages and docs of the test app directory src/test/apps/platform.
 */
public class PlatformTest extends ServerTestBase {

    @BeforeClass
    public static void start() throws Exception {
        start("platform", 0);
    }

    @Test
    public void migrations() throws Exception {
        // the tables are created at start, then V1 (json), V2 (sql) and V3 (yaml) insert the rows
        assertCall(200, call("GET", "/api/item", null),
                "\"id\":1,\"name\":\"apple\"", "\"id\":2,\"name\":\"pear\"", "\"id\":3,\"name\":\"plum\"", "\"id\":4,\"name\":\"kiwi\"");
    }

    @Test
    public void migrationErrorHelp() throws Exception {
        // Assumes the root handler is a ServletContextHandler and gets the Dev bean from its app
        // context.
        Dev dev = AppContext.get(((ServletContextHandler) server.getHandler()).getServletContext()).getBeanFactory().getBean(Dev.class);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what onReloadError prints, and the finally block
        // restores it even if the call throws.
        System.setOut(new PrintStream(printed));
        try {
            // The migrate exception is wrapped in another exception, so this checks that the inner
            // message is still printed.
            dev.onReloadError(new IllegalStateException(new DbMigrateException("Auto upgrade db schema fail, x", new SQLException("x"))));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("Auto upgrade db schema fail, x"));
    }

    @Test
    public void modules() throws Exception {
        assertCall(200, call("GET", "/api/hello?name=x", null),
                "{\"text\":\"Hello x\",\"first\":\"apple\",\"plum\":\"plum\",\"sql\":\"pear\",\"json\":\"{\\\"a\\\":1}\",\"entity\":\"Item\",\"anonymous\":true,\"http\":true}");
        // Id 10 stays clear of the migrated ids 1 to 4.
        assertCall(201, call("POST", "/api/item", "{\"id\":10,\"name\":\"fig\"}"), "\"note\":\"from js\"");
    }

    @Test
    public void jsValues() throws Exception {
        // utils is a module bean; numbers keep their decimal text, array elements are converted, an empty module loads
        assertCall(200, call("GET", "/api/values", null), "{\"decimal\":\"0.1\",\"array\":\"[[1,2],{\\\"a\\\":2.5}]\",\"empty\":\"object\"}");
    }

    @Test
    public void jsOperations() throws Exception {
        // count.js has the word "function" in its header; counter.js is evaluated once for both operations.
        String count = call("GET", "/api/count", null).body().replaceFirst(".*\"count (\\d+)\".*", "$1");
        assertCall(200, call("GET", "/api/paged?page=2&size=5", null), "{\"page\":2,\"size\":5,\"count\":\"count " + (Integer.parseInt(count) + 1) + "\"}");
        // the parameter set Paging of paged.js and the response set Ok of count.js
        assertCall(200, call("GET", "/api/swagger.json", null), "{\"name\":\"size\",\"description\":\"the page size\"", "\"description\":\"all fine\"");
    }

    @Test
    public void sqls() throws Exception {
        assertCall(200, call("GET", "/api/item/long", null), "[{\"id\":1,\"name\":\"apple\"");
    }

    @Test
    public void messages() throws Exception {
        // Id 11 avoids the row inserted by modules, so the 409 comes from the name apple. The
        // German message is picked by Accept-Language.
        assertCall(409, call("POST", "/api/item", "{\"id\":11,\"name\":\"apple\"}", "Accept-Language", "de"), "\"message\":\"Item gibt es schon\"");
        assertCall(200, call("GET", "/api/swagger.json", null), "\"summary\":\"List Item\"");
    }

    @Test
    public void docs() throws Exception {
        assertCall(200, call("GET", "/api/swagger.json", null),
                "\"description\":\"The platform test api.\"",
                "{\"name\":\"misc\",\"description\":\"Miscellaneous\"}", "{\"name\":\"shop\",\"description\":\"Shop operations\"}",
                "\"tags\":[\"misc\"]", "\"tags\":[\"shop\"]", "\"Greeting\":{", "\"$ref\":\"#/definitions/Greeting\"");
    }
}
