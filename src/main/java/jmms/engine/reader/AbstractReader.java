/*
 * Shared base for readers that turn definition resources into meta model objects. Decoding goes
 * from Utils.decodeMap or decodeObj through the inherited placeholder processing. The result is
 * then converted to the target type, stamped with its source resource, and validated when the type
 * carries AutoValid. The class also resolves MetaBean declarations into live beans: through a
 * factory bean, a class name, or a named bean. It configures them and records each one on the
 * MetaApi, whose resolved-bean collection is checked so configurable beans are not reused.
 */
package jmms.engine.reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import jmms.core.annotation.AutoValid;
import jmms.core.bean.MetaBeanFactory;
import jmms.core.bean.MetaConfigurableBean;
import jmms.core.match.FieldMatch;
import jmms.core.match.FieldMatchable;
import jmms.core.match.FieldMatcher;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaBean;
import jmms.core.model.MetaObj;
import jmms.core.model.MetaObjNamed;
import jmms.core.parser.PathDefParser;
import jmms.engine.Config;
import jmms.engine.Utils;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.bean.BeanAutowirer;
import leap.core.bean.WithConfigurationClass;
import leap.core.spring.AbstractExprReaderBean;
import leap.core.validation.BeanValidator;
import leap.core.validation.Valid;
import leap.lang.Beans;
import leap.lang.Classes;
import leap.lang.NamedWithSetter;
import leap.lang.Strings;
import leap.lang.beans.BeanType;
import leap.lang.convert.Converts;
import leap.lang.convert.StringParsable;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;

public abstract class AbstractReader extends AbstractExprReaderBean {
	
	protected Log                       log        = LogFactory.get(getClass());
	
	@Inject
	protected Config 		          cfg;
	
	@Inject
	protected BeanFactory             factory;

	@Inject
	protected BeanValidator           validator;

	@Inject
	protected BeanAutowirer           autowirer;

	/**
	 * Attaches the resource and its config path, and flags named objects read from META-INF. Null
	 * is returned unchanged, so callers can pass conversion results straight in.
	 */
	protected final <T extends MetaObj> T withSource(T obj, Resource resource) {
		if(null == obj) {
			return null;
		}
		obj.setResource(resource);
		obj.setSource(Config.path(resource));
		
		if(obj instanceof MetaObjNamed) {
			if(Config.isMetaInf(resource)) {
				((MetaObjNamed) obj).setReadFromMetaInf(true);
			}
		}
		
		return obj;
	}
	
	/**
	 * Matching is case-insensitive and needs the leading dot, e.g. 'Doc.MD' matches ext 'md' but a
	 * file named 'md' does not.
	 */
	protected final boolean isFileFormats(Resource resource, String... exts) {
        String filename = resource.getFilename();
        for(String ext : exts) {
            if(Strings.endsWithIgnoreCase(filename, "." + ext)) {
                return true;
            }
        }
        return false;
    }
	
    /**
     * Prefers path.json; only when it is missing are .yaml and then .yml tried. If none exist the
     * json resource is returned anyway, which may be null or nonexistent, so callers must check
     * it.
     */
    protected final Resource getJsonOrYamlResource(String path) {
        Resource resource = cfg.getAppResource(path + ".json");
        if(null == resource || !resource.exists()) {
            Resource yamlResource = cfg.getAppResource(path + ".yaml");
            if(null == yamlResource || !yamlResource.exists()) {
                yamlResource = cfg.getAppResource(path + ".yml");
            }
            if(null != yamlResource && yamlResource.exists()) {
                return yamlResource;
            }
        }
        return resource;
    }
	
    
    /**
     * Returns whether the resource was JSON or YAML and thus handed to the callback with its bare
     * name.
     */
    protected final boolean readJsonOrYaml(Resource resource, Consumer<String> func) {
    	if(Utils.isJsonOrYaml(resource)) {
    		func.accept(extractName(resource));
    		return true;
    	}
    	return false;
    }
    
    /**
     * The callback runs only when the extracted name equals matchName exactly, case-sensitively.
     */
    protected final boolean readJsonOrYamlEqName(Resource resource, String matchName, Consumer<String> func) {
    	if(Utils.isJsonOrYaml(resource)) {
    		String name = extractName(resource);
    		if(name.equals(matchName)) {
        		func.accept(name);
        		return true;
        	}
    	}
    	return false;
    }
    
    protected String extractName(Resource resource) {
    	return extractName(resource.getFilename());
    }
    
    /**
     * Removes the order prefix, then cuts at the first dot, so every extension part goes, e.g.
     * 'user.schema.json' gives 'user'. A dot at index 0 is kept, so a name starting with a dot
     * stays whole.
     */
    protected String extractName(String filename) {
    	String name = PathDefParser.removeNameOrder(filename);
    	
    	int index = name.indexOf('.');
    	if(index > 0) {
    		name = name.substring(0,index);
    	}
    	
    	return name;
    }
    
    /**
     * Unlike extractName, the extension is removed by Paths rather than by cutting at the first
     * dot.
     */
    protected String removeNameOrderAndExt(String filename) {
    	return Paths.getFileNameWithoutExtension(PathDefParser.removeNameOrder(filename));
    }
    
    /**
     * Leap adds the placeholder text of a field's default or value under the keys x-default-expr and
     * x-value-expr; they are moved onto the property names of MetaField.
     */
    @Override
    protected void processPlaceholderOrExpr(Resource resource, String parent, Map<String, Object> map) {
        super.processPlaceholderOrExpr(resource, parent, map);
        // Renaming after the super call moves the already processed values; an existing camelCase
        // key is overwritten.
        if(null != map && map.containsKey("x-default-expr")) {
            map.put("xDefaultExpr", map.remove("x-default-expr"));
        }
        if(null != map && map.containsKey("x-value-expr")) {
            map.put("xValueExpr", map.remove("x-value-expr"));
        }
    }

    //common

    public Map<String, Object> decodeMap(Resource resource) {
        // Raw decode by Utils, then the inherited placeholder and expression processing over the
        // whole map.
        return processMap(resource, Utils.decodeMap(resource));
    }
    
    public void decodeMap(Resource resource, Consumer<Map<String, Object>> func) {
        Map<String, Object> map = decodeMap(resource);
        // Null and empty maps both count as nothing to read, so the callback never sees an empty
        // map.
        if(null == map || map.isEmpty()) {
            return;
        }
        func.accept(map);
    }
    
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> decodeMap(Resource resource, Class<T> type) {
    	Map<String, Object> map = decodeMap(resource);
    	if(null == map || map.isEmpty()) {
    		// Null or empty input is returned as is through the unchecked cast.
    		return (Map<String, T>)map;
    	}
    	// LinkedHashMap keeps the iteration order of the decoded map in the result.
    	Map<String,T> resultMap = new LinkedHashMap<>();
    	map.forEach((name,v) -> {
    		if(v instanceof Map) {
    			// Only map-valued entries are checked for unknown properties; scalar entries go
    			// straight to conversion.
    			checkMissingProperties(type, resource, (Map<String, Object>) v);
    		}
    		T item = Converts.convert(v, type);
    		if(item instanceof MetaObj) {
    			withSource((MetaObj)item, resource);
    		}
    		if(item instanceof NamedWithSetter) {
    			// An item without its own name takes its map key, e.g. an entry 'user' with no
    			// name field becomes named 'user'; an explicit name wins.
    			if(Strings.isEmpty(((NamedWithSetter) item).getName())) {
    				((NamedWithSetter)item).setName(name);
    			}
    		}
    		autoValidate(item);
    		resultMap.put(name, item);
    	});
    	return resultMap; 
    }
    
    public <T> void decodeMap(Resource resource, Class<T> type, Consumer<Map<String, T>> func) {
        Map<String,T> map = decodeMap(resource, type);
        if(null == map || map.isEmpty()) {
            return;
        }
        func.accept(map);    	
    }

    public <T> void decodeMap(Resource resource, Class<T> type, BiConsumer<String,T> func) {
        Map<String, T> map = decodeMap(resource, type);
        if(null == map || map.isEmpty()) {
            return;
        }
        map.forEach((k,v) -> func.accept(k, v));
    }
    
    /**
     * Returns null when nothing is decoded and throws when the top level is not a list. Source and
     * validation are applied to each item after conversion.
     */
    public <T> List<T> decodeList(Resource resource, Class<T> type) {
    	Object obj = decodeObj(resource);
    	if(null == obj) {
    		return null;
    	}else if(!(obj instanceof List)) {
    		throw new IllegalStateException("Not a list");
    	}
    	List list = (List)obj;
    	List<T> resultList = new ArrayList<>();
    	for(Object o : list) {
    		// List items are converted without the missing-property check that the map paths
    		// apply.
    		T item = Converts.convert(o,type);
    		if(item instanceof MetaObj) {
    			withSource((MetaObj)item, resource);
    		}
    		autoValidate(item);
    		resultList.add(item);
    	}
    	return resultList;
    }
    
    public <T> T decodeObj(Resource resource, Class<T> type) {
    	return decodeMapAndConvert(resource, type);
    }

    public <T> void decodeObj(Resource resource, Class<T> type, Consumer<T> func) {
    	T obj = decodeMapAndConvert(resource,type);
    	if(null != obj) {
    		func.accept(obj);
    	}
    }
    
	/**
	 * Shared by both typed decodeObj overloads. A null or empty map yields null, so a blank file
	 * produces no object rather than an empty one. Unknown keys are checked before conversion,
	 * then the source is attached and validation applied.
	 */
	protected <T> T decodeMapAndConvert(Resource resource, Class<T> type) {
		Map<String, Object> map = decodeMap(resource);
		if(null == map || map.isEmpty()) {
			return null;
		}
		checkMissingProperties(type, resource, map);
		
    	T obj = Converts.convert(map,type);
		if(obj instanceof MetaObj) {
			withSource((MetaObj)obj, resource);
		}
		autoValidate(obj);
		return obj;
    }
    
    protected void autoValidate(Object obj) {
    	if(null == obj) {
    		return;
    	}
    	if(obj.getClass().isAnnotationPresent(AutoValid.class)) {
    		validator.validate(obj);
    	}
    }
    
    /**
     * Returns what the inherited processPlaceholderOrExpr gives back with an empty parent path,
     * not necessarily the decoded instance.
     */
    public Object decodeObj(Resource resource) {
        Object obj = Utils.decodeObj(resource);
        if(null == obj) {
        	return null;
        }
        return processPlaceholderOrExpr(resource, "", obj);
    }
    
    /**
     * Each match naming a matcher gets a newly created FieldMatcher bean of that name. Its params
     * are set as bean properties, then it is validated and stored on the match. Matches without a
     * matcher name are left untouched, and an unknown name fails immediately.
     */
    protected final void processMatchable(FieldMatchable matchable) {
    	if(null == matchable.getMatches()) {
    		return;
    	}
    	for(FieldMatch match : matchable.getMatches()) {
    		if(!Strings.isEmpty(match.getMatcher())) {
    			FieldMatcher matcher = factory.tryCreateBean(FieldMatcher.class, match.getMatcher());
    			if(null == matcher) {
    				throw new IllegalStateException("Field matcher '" + match.getMatcher() + "' not found");
    			}
    			if(null != match.getParams()) {
    				Beans.setProperties(BeanType.of(matcher.getClass()), matcher, match.getParams());
    			}
    			validator.validate("field matcher '" + match.getMatcher() + "'", matcher);
    			
    			match.setMatcherBean(matcher);
    		}
    	}
    }
    
    @SuppressWarnings("rawtypes")
	protected void resolveMetaBean(MetaApi api, MetaObj owner, MetaBean meta, Class type, String desc) {
    	resolveMetaBean(api, owner, meta, null, type, desc);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	protected void resolveMetaBean(MetaApi api, MetaObj owner, MetaBean meta, Class<? extends MetaBeanFactory> factoryType, Class beanType, String desc) {
	    if(null == meta) {
	        return;
	    }
	    
	    Object bean = null;
	    if(null != factoryType) {
	        if(!Strings.isEmpty(meta.getType())) {
	        	MetaBeanFactory factoryBean = factory.tryGetBean(factoryType, meta.getType());
	            // When no factory is registered under the type, control falls through to the
	            // lookups below, where the same type value is used as a bean name.
	            if(null != factoryBean) {
	                configure(desc, meta, factoryBean);
	                bean = factoryBean.createBean(api, owner, meta);
	            }
	        }
	    }
	    
	    if(null == bean) {
	        if(!Strings.isEmpty(meta.getClassName())) {
	            // className takes priority over type and name, and the class must be beanType or a
	            // subtype of it.
	            Class c = Classes.forName(meta.getClassName());
	            if(!beanType.isAssignableFrom(c)) {
	                throw new IllegalStateException("Class '" + meta.getClassName() + "' must implements '" + beanType.getName() + "'");
	            }
	            // A managed bean for the class is tried first, with createBean as the fallback;
	            // either way the result is autowired.
	            bean = factory.tryCreateBean(c);
	            if(null == bean) {
	                bean = factory.createBean(c);
	            }
	            
	            autowirer.autowire(bean);
	        }else if(!Strings.isEmpty(meta.getType()) || !Strings.isEmpty(meta.getName())) {
	        	// type wins over name when both are set, e.g. type 'x' and name 'y' looks up 'x'.
	        	// A bean created for that name is preferred over an existing one fetched by
	        	// tryGetBean.
	        	String name = Strings.firstNotEmpty(meta.getType(), meta.getName());
	        	bean = factory.tryCreateBean(beanType, name);
	            if(null == bean) {
	                bean = factory.tryGetBean(beanType, name);
	            }
	            if(null == bean) {
	                throw new IllegalStateException(desc + " - type [" + beanType + ":" + name + "] not exists");
	            }
	        }else {
	            throw new IllegalStateException("The 'className', 'type', or 'name' properties must be configured at " + desc);
	        }
	        
	        if(bean instanceof WithConfigurationClass) {
	            // Beans that take a configuration or an expr get per-declaration state, so the
	            // same instance already in the api's resolved beans is rejected before it is
	            // configured again.
	            ensureSingleton(api, desc, bean);
	            Object config = configure(desc, meta, (WithConfigurationClass)bean);
	            if(bean instanceof MetaConfigurableBean) {
	            	((MetaConfigurableBean) bean).initConfiguration(api, owner, meta, config);
	            }
	        }else if(!Strings.isEmpty(meta.getExpr())) {
                ensureSingleton(api, desc, bean);
	            if(!(bean instanceof StringParsable)) {
                    throw new IllegalStateException(desc + " - class " + bean.getClass() + " must implements " + StringParsable.class);
	            }
                ((StringParsable)bean).parseString(meta.getExpr());
	        }
	    }
	    
	    meta.setResolvedBean(bean);
	    api.addResolvedBean(bean);
	}
    
    /**
     * Fails when this exact instance was resolved before, by a contains check on the api's
     * resolved beans.
     */
    private void ensureSingleton(MetaApi api, String desc, Object bean) {
        if(api.getResolvedBeans().contains(bean)) {
            throw new IllegalStateException(desc + " - the bean '" + bean + "' must be singleton");
        }
    }
    
    @SuppressWarnings("unchecked")
	private Object configure(String desc, MetaBean meta, WithConfigurationClass bean) {
        if(null == bean.getConfigurationClass()) {
            return null;
        }
 
        Object config = Converts.convert(meta.getDynaPropertiesOrEmpty(), bean.getConfigurationClass());
        if(!Strings.isEmpty(meta.getExpr())) {
            if(!(config instanceof StringParsable)) {
                throw new IllegalStateException(desc + " - config class '" + bean.getClass() + "' must implements " + StringParsable.class);
            }
            ((StringParsable)config).parseString(meta.getExpr());
        }
        
        if(config.getClass().isAnnotationPresent(Valid.class)) {
            validator.validate(desc, config);
        }
        
        meta.setResolvedConfig(config);
        return config;
    }
}
