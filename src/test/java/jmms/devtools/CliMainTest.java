/*
 * Drives the command-line commander end to end. run feeds JSON command lines to CliCommander
 * through a reader lambda and keeps only the written lines that carry OUTPUT_PREFIX. Those answers
 * come back in order, one per answered command. The tests cover echo, the db commands against
 * in-memory and file H2 databases, schema generation into a temporary directory, and 400 answers
 * for bad input.
 */
package jmms.devtools;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import leap.core.AppContext;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CliMainTest {

    private static List<String> run(String... lines) throws Exception {
        // Class.forName initializes CliMain before the bean factory is asked for the commander.
        Class.forName(CliMain.class.getName());
        CliCommander commander = AppContext.factory().getBean(CliCommander.class);
        // Every test calls run on the same commander bean, so registering the commands again may
        // fail; that RuntimeException is swallowed.
        try {
            CliMain.registerCommands(commander);
        } catch (RuntimeException e) {
            // registered by an earlier run of this class
        }
        Iterator<String> input = Arrays.asList(lines).iterator();
        List<String> output = new ArrayList<>();
        // Once the lines run out the reader answers null, and run then returns. Written lines
        // without the prefix are dropped, so the list holds only command answers.
        commander.setReader(() -> input.hasNext() ? input.next() : null);
        commander.setWriter(line -> { if(line.startsWith(CliCommander.OUTPUT_PREFIX)) output.add(line); });
        commander.run();
        return output;
    }

    @Test
    public void echo() throws Exception {
        assertEquals(Arrays.asList("**start**{\"status\":200,\"result\":\"Echo:hi\"}**end**"),
                     run("{\"command\":\"echo\",\"params\":\"hi\"}"));
    }

    @Test
    public void dbCommands() throws Exception {
        // The JSON object is left open on purpose. Each command can append more fields, such as
        // the tables field, and then close it, which is why every line ends in "}}".
        String db = "{\"driverClassName\":\"org.h2.Driver\",\"jdbcUrl\":\"jdbc:h2:mem:plat2_cli;DB_CLOSE_DELAY=-1\",\"username\":\"sa\",\"password\":\"\"";
        // The table is created over plain JDBC before the commands run. DB_CLOSE_DELAY=-1 keeps
        // the in-memory H2 database alive after this connection closes, so the commands still see
        // the table.
        try(Connection c = DriverManager.getConnection("jdbc:h2:mem:plat2_cli;DB_CLOSE_DELAY=-1", "sa", "")) {
            c.createStatement().execute("create table shelf (id int primary key, name varchar(20))");
        }
        // Backslashes become slashes so the path can go into the JSON text without escaping.
        String dir = Files.createTempDirectory("schema").toString().replace('\\', '/');
        List<String> out = run("{\"command\":\"db.validate\",\"params\":" + db + "}}",
                               "{\"command\":\"db.generate\",\"params\":" + db + ",\"tables\":\"shelf\"}}",
                               "{\"command\":\"db.drop\",\"params\":" + db + "}}",
                               "{\"command\":\"db.generate\",\"params\":" + db + "}}",
                               "{\"command\":\"schema.gen\",\"params\":{\"dir\":\"" + dir + "\",\"name\":\"init\"}}");
        // Answers arrive in command order. validate returns the url without "jdbc:", and generate
        // limited to shelf returns a model named Shelf. drop answers true, and generate without
        // tables after the drop lists nothing.
        assertEquals("**start**{\"status\":200,\"result\":\"h2:mem:plat2_cli;DB_CLOSE_DELAY=-1\"}**end**", out.get(0));
        assertTrue(out.get(1), out.get(1).contains("\"name\":\"Shelf\""));
        assertEquals("**start**{\"status\":200,\"result\":true}**end**", out.get(2));
        assertEquals("**start**{\"status\":200,\"result\":[]}**end**", out.get(3));
        // The tables of the entities of the app directory (./app), as the first version of the day.
        assertTrue(out.get(4), out.get(4).matches(".*\"path\":\"h2\".*\"incrJson\":\\{\"filename\":\"\\d{10}_init.json\".*"));
    }

    @Test
    public void dbByTypeAndSchemaWithoutParams() throws Exception {
        // Opening and closing a connection once creates the H2 file database, so db.validate can
        // be given only type and file.
        String file = Files.createTempDirectory("db").resolve("file").toString().replace('\\', '/');
        DriverManager.getConnection("jdbc:h2:" + file, "sa", "").close();
        List<String> out = run("{\"command\":\"db.validate\",\"params\":{\"type\":\"h2\",\"file\":\"" + file + "\",\"username\":\"sa\",\"password\":\"\"}}",
                               "{\"command\":\"schema.gen\"}");
        assertEquals("**start**{\"status\":200,\"result\":\"h2:file:" + file + "\"}**end**", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("**start**{\"status\":200,\"result\":{\"path\":\"h2\""));
    }

    @Test
    public void errorsAnswer400() throws Exception {
        // Five lines but only four answers. The empty line gets "can't be empty", and the fifth
        // line is never read, so an empty input ends the session.
        List<String> out = run("{\"command\":\"nope\",\"params\":1}", "{\"command\":\"echo\"}", "{bad", "", "{\"command\":\"echo\",\"params\":\"never read\"}");
        assertEquals(4, out.size());
        for(String line : out) {
            assertTrue(line, line.startsWith("**start**{\"status\":400"));
        }
        assertTrue(out.get(0).contains("The command 'nope' not found!"));
        assertTrue(out.get(1).contains("The params is required!"));
        assertTrue(out.get(2).contains("Invalid input format"));
        assertTrue(out.get(3).contains("The input data can't be empty!"));
    }
}
