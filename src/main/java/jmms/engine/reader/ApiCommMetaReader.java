/*
 * Reads API-wide shared definitions from a MetaSource. Markdown doc files become the API
 * description, and JS files under params and responses become named parameter and response sets.
 * Each set file's comment is parsed by OperationParser, and a file the parser marks as ignored
 * contributes nothing. Set files are read through Utils.exec together with their MetaResource.
 */
package jmms.engine.reader;

import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaParameterSet;
import jmms.core.model.MetaResponseSet;
import jmms.core.parser.OperationParser;
import jmms.engine.Context;
import jmms.engine.MetaReader;
import jmms.engine.Utils;

import leap.lang.Classes;
import leap.lang.Strings;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public class ApiCommMetaReader extends AbstractReader implements MetaReader {
	
	@Override
	public void readMeta(MetaSource source, Context context, MetaApi api) {
        
        //doc.md
        for(MetaResource resource : source.getRootFiles("doc")){
            // Only .md files among the root 'doc' files are read; each non-empty one is passed to
            // setDescription in turn.
            if(isFileFormats(resource.getReal(), "md")) {
                readDoc(api, resource.getReal());
            }
        }
        
        //parameter set
        for(MetaResource mr : source.getDirFiles("params")) {
        	Resource resource = mr.getReal();
        	if(isFileFormats(resource, "js")) {
        		log.debug("Read params file : {}", resource.getDescription());

	        	Utils.exec(mr, () -> {
	        		readParamSet(api, resource);
	        	});
        	}
        }
        
        //response set
        for(MetaResource mr : source.getDirFiles("responses")) {
        	Resource resource = mr.getReal();
        	if(isFileFormats(resource, "js")) {
        		log.debug("Read responses file : {}", resource.getDescription());

        		Utils.exec(mr, () -> {
	        		readResponseSet(api, resource);
	        	});
        	}
        }
	}
	
	//**************************************************************************************************************

    protected void readDoc(MetaApi api, Resource resource) {
        // Content is trimmed, so a whitespace-only file leaves the description untouched.
        String doc = resource.getContent().trim();
        if(!Strings.isEmpty(doc)) {
            api.setDescription(doc);
        }
    }
    
    protected void readParamSet(MetaApi api, Resource resource) {
    	MetaParameterSet ps = readParamSet(resource);
    	if(null != ps) {
    		api.addParameterSet(ps);
    	}
    }
    
    protected MetaParameterSet readParamSet(Resource resource) {
    	OperationParser parser = new OperationParser(resource.getContent()).parseComment();
        if(parser.isIgnore()) {
        	return null;
        }
    	
        // The set name is the file name without extension with its first letter upper-cased, e.g.
        // 'paging.js' becomes 'Paging'.
        String name = Strings.upperFirst(Paths.getFileNameWithoutExtension(resource.getFilename()));
    	
    	MetaParameterSet ps = new MetaParameterSet();
    	withSource(ps, resource);
    	ps.setName(name);
    	ps.setClassNames(parser.getMappingClassNames());
    	
        // Every mapping class named in the comment must load; the first unknown name aborts the
        // read with an exception.
        for(String className : ps.getClassNames()) {
            Class<?> cls = Classes.tryForName(className);
            if(null == cls) {
            	throw new IllegalStateException("Invalid mapping class name '" + className + "'");
            }
        }
        
        MetaOperation op = parser.getOperation();
        // Without a parsed operation the set has no items but is still returned and registered.
        if(null != op) {
        	ps.setItems(op.getParameters());
        }
        
        return ps;
    }
    
	protected void readResponseSet(MetaApi api, Resource resource) {
        String name = Strings.upperFirst(Paths.getFileNameWithoutExtension(resource.getFilename()));
    	
    	MetaResponseSet rs = new MetaResponseSet();
    	withSource(rs, resource);
    	rs.setName(name);

    	OperationParser parser = new OperationParser(resource.getContent()).parseComment();
        // An ignored file returns before addResponseSet, so the set built above is never
        // registered.
        if(parser.isIgnore()) {
            return;
        }
        
        MetaOperation op = parser.getOperation();
        if(null != op) {
        	rs.setItems(op.getResponses());
        }
        
    	api.addResponseSet(rs);
	}
	
	
}
