/*
 * Starts the data test app and checks, over HTTP, validation messages, entity event handlers,
 * redundant fields copied from a related entity, field encoders and decoders, and value
 * generators. Hook and Shout are beans the app reaches by class name. Each test creates its own
 * users and orders and reads back the stored values.
 */
package jmms.engine;

import java.net.http.HttpResponse;
import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldDecoder;
import leap.orm.mapping.FieldMapping;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Validation, entity events, redundant fields, field encoders and value generators of the test app
 * src/test/apps/data.
 */
public class DataTest extends ServerTestBase {

    /** The bean of the `invoke` event handler of Order, reached by its class name. */
    public static class Hook {
        /**
         * Written by the server thread that handles the request and read by the test thread after
         * the POST returns; volatile makes that write visible.
         */
        static volatile Object amount;

        public void created(Map<String, Object> order) {
            // Keeps only the amount of the created order; events checks that it is 7.
            amount = order.get("amount");
        }
    }

    /** The decoder of User.shout, which has no encoder. */
    public static class Shout implements FieldDecoder {
        /**
         * Upper-cases the stored value on read and keeps null as null. Since there is no encoder,
         * "hi" is stored as sent and read back as "HI".
         */
        public Object decode(MetaEntity entity, MetaField field, FieldMapping fm, Object encoded) {
            return null == encoded ? null : encoded.toString().toUpperCase();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        start("data", 0);
    }

    private static void assertInvalid(String json, String message) throws Exception {
        // Expects a 400 whose message is "Validation failed -> User." followed by the field and
        // its rule message, for example "loginName : The property is required!".
        assertCall(400, "\"message\":\"Validation failed -> User." + message + "\"", call("POST", "/api/user", json));
    }

    @Test
    public void validation() throws Exception {
        assertInvalid("{\"email\":\"a@b\"}", "loginName : The property is required!");
        assertInvalid("{\"loginName\":\"abcdefghijk\"}", "loginName : The string's length must be <= 10");
        assertInvalid("{\"loginName\":\"bob\",\"email\":\"bad\"}", "email : The value did not matches the pattern!");
        assertInvalid("{\"loginName\":\"bob\",\"age\":-1}", "age : The number must >= 0");
        assertInvalid("{\"loginName\":\"bob\",\"kind\":\"c\"}", "kind : The value must be one of [a,b]");
        // code fails on length with one character, and with two characters it fails on the
        // pattern; "AB1" then passes.
        assertInvalid("{\"loginName\":\"bob\",\"code\":\"A\"}", "code : The string's length must be >= 2");
        assertInvalid("{\"loginName\":\"bob\",\"code\":\"ab\"}", "code : The value did not matches the pattern!");
        assertCall(201, "\"code\":\"AB1\"", call("POST", "/api/user", "{\"loginName\":\"bob\",\"email\":\"b@x\",\"code\":\"AB1\",\"kind\":\"a\"}"));
        assertCall(200, "\"enum\":[\"1\",\"2\"],\"x-has-default\":true,\"x-options\":\"Status\"", call("GET", "/api/swagger.json", null));
    }

    @Test
    public void events() throws Exception {
        // A new user reads back with status 1, and creating an order for that user moves the
        // status to 2.
        String user = id(call("POST", "/api/user", "{\"loginName\":\"eve\"}"));
        assertCall(200, "\"status\":1", call("GET", "/api/user/" + user, null));

        id(call("POST", "/api/order", "{\"userId\":" + user + ",\"amount\":7}"));
        assertCall(200, "\"status\":2", call("GET", "/api/user/" + user, null));
        assertEquals(7, ((Number) Hook.amount).intValue());
    }

    @Test
    public void redundancy() throws Exception {
        String user = id(call("POST", "/api/user", "{\"loginName\":\"ann\"}"));
        String order = id(call("POST", "/api/order", "{\"userId\":" + user + ",\"amount\":1}"));
        // userName and userEmail are copied from the user into the order, and renaming the user
        // updates the copy.
        assertCall(200, "\"userName\":\"ann\",\"userEmail\":null", call("GET", "/api/order/" + order, null));

        assertCall(204, null, call("PATCH", "/api/user/" + user, "{\"loginName\":\"anna\"}"));
        assertCall(200, "\"userName\":\"anna\"", call("GET", "/api/order/" + order, null));
    }

    @Test
    public void encoder() throws Exception {
        String user = id(call("POST", "/api/user", "{\"loginName\":\"pat\",\"password\":\"secret\"}"));
        // The password reads back as a bcrypt hash starting with "$2a$", not as "secret".
        assertCall(200, "\"password\":\"$2a$", call("GET", "/api/user/" + user, null));

        String shout = id(call("POST", "/api/user", "{\"loginName\":\"sam\",\"shout\":\"hi\"}"));
        assertCall(200, "\"shout\":\"HI\"", call("GET", "/api/user/" + shout, null));
    }

    @Test
    public void generators() throws Exception {
        HttpResponse<String> created = call("POST", "/api/user", "{\"loginName\":\"gen\"}");
        // The generated id has 19 characters and the token is a 36-character dashed hex text. nick
        // is built from loginName as "n-gen", and region comes from the ${shop.region} default
        // expression.
        assertEquals(19, id(created).length());
        assertTrue(created.body(), created.body().matches(".*\"status\":1,.*\"token\":\"[0-9a-f-]{36}\",\"nick\":\"n-gen\",\"region\":\"eu-west\".*"));
        assertCall(200, "\"x-default-expr\":\"${shop.region}\"", call("GET", "/api/swagger.json", null));

        String user = id(created);
        // Without a login createdBy is "anonymous"; the createdAt text must start with "2".
        assertCall(201, "\"createdBy\":\"anonymous\",\"createdAt\":\"2", call("POST", "/api/order", "{\"userId\":" + user + ",\"amount\":2}"));
    }
}
