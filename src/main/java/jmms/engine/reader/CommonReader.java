/*
 * Builds named parameter sets and response sets from resources whose header comment is parsed by
 * OperationParser, and adds them to the API. The set name is the file name without its extension
 * and with its first letter upper-cased, e.g. paging.md gives Paging. A header marked as ignored
 * yields no set.
 */
package jmms.engine.reader;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameterSet;
import jmms.core.model.MetaResponseSet;
import jmms.core.parser.OperationParser;

import leap.lang.Classes;
import leap.lang.Strings;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public class CommonReader extends AbstractReader {

    /**
     * Reads a {@link MetaParameterSet} from given resource.
     */
    public void readParamSet(MetaApi api, Resource resource) {
        MetaParameterSet ps = readParamSet(resource);

        if (null != ps) {
            api.addParameterSet(ps);
        }
    }

    /**
     * Returns null when the header says to ignore the file, so the public method adds nothing.
     */
    protected MetaParameterSet readParamSet(Resource resource) {
        OperationParser parser = new OperationParser(resource.getContent()).parseComment();
        if (parser.isIgnore()) {
            return null;
        }

        String name = Strings.upperFirst(Paths.getFileNameWithoutExtension(resource.getFilename()));

        MetaParameterSet ps = new MetaParameterSet();
        withSource(ps, resource);

        ps.setName(name);
        ps.setClassNames(parser.getMappingClassNames());
        // Each mapping class must be loadable; otherwise reading fails with the bad name in the
        // message.
        for (String className : ps.getClassNames()) {
            Class<?> cls = Classes.tryForName(className);
            if (null == cls) {
                throw new IllegalStateException("Invalid mapping class name '" + className + "'");
            }
        }

        MetaOperation op = parser.getOperation();
        // Without a parsed operation the set keeps no items but is still returned.
        if (null != op) {
            ps.setItems(op.getParameters());
        }

        return ps;
    }

    /**
     * Reads a {@link MetaResponseSet} from given resource.
     */
    public void readResponseSet(MetaApi api, Resource resource) {
        String name = Strings.upperFirst(Paths.getFileNameWithoutExtension(resource.getFilename()));

        MetaResponseSet rs = new MetaResponseSet();
        withSource(rs, resource);

        rs.setName(name);

        // The set is built before the ignore check but is only added when the file is not ignored.
        OperationParser parser = new OperationParser(resource.getContent()).parseComment();
        if (parser.isIgnore()) {
            return;
        }

        MetaOperation op = parser.getOperation();
        if (null != op) {
            rs.setItems(op.getResponses());
        }

        api.addResponseSet(rs);
    }

}
