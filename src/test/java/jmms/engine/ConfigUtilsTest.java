/*
 * Checks ConfigUtils.read. It merges a default file and a profile file into flat dotted keys, for
 * example db.host from nested JSON or YAML, and passes values through the given resolver.
 */
package jmms.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import leap.lang.resource.Resource;
import leap.lang.resource.Resources;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into the rule's temporary folder, which is cleared after each test.
     */
    private Resource file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Resources.createFileResource(f);
    }

    @Test
    public void profileOverridesAndPlaceholdersResolve() throws Exception {
        Resource def  = file("config.json", "{\"db\":{\"host\":\"a\",\"url\":\"jdbc:${db.host}\"},\"name\":\"x\"}");
        Resource prof = file("config-dev.yaml", "db:\n  host: b\n");

        // The YAML profile overrides db.host to b, while name stays x from the default. db.url
        // becomes jdbc:h because the resolver replaces the placeholder text literally, not from
        // the merged keys.
        Map<String, String> props = ConfigUtils.read(s -> s.replace("${db.host}", "h"), "dev", def, prof);

        assertEquals("b", props.get("db.host"));
        assertEquals("jdbc:h", props.get("db.url"));
        assertEquals("x", props.get("name"));

        // a missing profile file is skipped
        Map<String, String> noProfile = ConfigUtils.read(s -> s, "dev", def, Resources.createFileResource(new File(tmp.getRoot(), "none.json")));
        assertEquals("a", noProfile.get("db.host"));
        // With both resources null the result is an empty map, not an exception.
        assertTrue(ConfigUtils.read(s -> s, "dev", null, null).isEmpty());
    }
}
