/*
 * Checks that Utils.exec and Utils.process wrap a failure in a SourceException that points at the
 * failing resource or meta object. A temporary file resource is the source, and the message must
 * hold both its Config.path and the cause's text.
 */
package jmms.engine;

import jmms.core.model.MetaObj;

import leap.lang.resource.Resource;
import leap.lang.resource.Resources;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void execWrapsErrorWithSource() throws Exception {
        Resource r = Resources.createFileResource(tmp.newFile("user.json"));
        IllegalStateException cause = new IllegalStateException("bad field");
        try {
            Utils.exec(r, () -> { throw cause; });
            fail();
        }catch(SourceException e) {
            assertSame(r, e.getSource());
            assertSame(cause, e.getCause());
            assertTrue(e.getMessage(), e.getMessage().contains(Config.path(r)) && e.getMessage().contains("bad field"));
        }

        // a meta object is located by its resource, and an inner error keeps its own source.
        MetaObj obj = new MetaObj();
        obj.setResource(r);
        SourceException inner = new SourceException("inner", "~/x.json");
        try {
            // The inner SourceException already has its own source, so neither the outer exec with
            // a string nor the exec on obj wraps it again.
            Utils.exec(obj, () -> Utils.exec("outer", () -> { throw inner; }));
            fail();
        }catch(SourceException e) {
            assertSame(inner, e);
        }
        try {
            Utils.process(obj, o -> { throw cause; });
            fail();
        }catch(SourceException e) {
            // process keeps the meta object itself as the source, and Utils.source maps it back to
            // its resource r.
            assertSame(r, Utils.source((MetaObj)e.getSource()));
            assertTrue(e.getMessage().contains(Config.path(r)));
        }
    }
}
