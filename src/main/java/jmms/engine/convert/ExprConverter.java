/*
 * Turns configured strings into expressions by testing, in order, for an EL-delimited value, a
 * "#{...}" value, a known environment variable, a dotted path whose first segment is a variable,
 * and finally a literal. The entity-aware overload first looks for a field-variable bean named by
 * the string, and wraps it so that it is evaluated against a record. The extract helpers accept
 * only literal results and throw on anything else.
 */
package jmms.engine.convert;

import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.supports.FieldVariable;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.core.el.EL;
import leap.core.el.ExpressionLanguage;
import leap.core.variable.VariableEnvironment;
import leap.core.variable.VariableExpression;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.expression.AbstractExpression;
import leap.lang.expression.Expression;
import leap.lang.expression.ValuedExpression;
import leap.lang.json.JSON;
import leap.lang.params.Params;

public class ExprConverter {
	
	@Inject
	private VariableEnvironment vars;
	@Inject
	private ExpressionLanguage  el;
	@Inject
	private BeanFactory		    factory;
	
	private static final String PREFIX = "#{";
	private static final String SUFFIX = "}";
	
	/**
	 * Order matters: a string that matches an earlier test never reaches a later one. Every string
	 * that passes all the tests ends as a ValuedExpression, so a plain literal such as 10 or abc
	 * is always a ValuedExpression.
	 */
	public Expression convertToExpr(String value) {
		
		if(Strings.isEmpty(value)) {
			return null;
		}
		
		if(EL.hasPrefixAndSuffix(value)) {
			return el.createExpression(EL.removePrefixAndSuffix(value));
		}
		
		if(hasPrefixAndSuffix(value)) {
			return el.createExpression(removePrefixAndSuffix(value.trim()));
		}
		
		if(vars.checkVariableExists(value)) {
			return new VariableExpression(vars, value);	
		}
		
		// For user.id, where user is a known variable, the result is the EL expression
		// env.user.id. A leading dot gives index 0, so that case is skipped.
		int dotIndex = value.indexOf('.');
		if(dotIndex > 0) {
			String name = value.substring(0, dotIndex);
			if(vars.checkVariableExists(name)) {
				return el.createExpression("env." + value);
			}
		}
		
		// If decoding fails for any reason, the raw string itself becomes the value.
		try {
			return new ValuedExpression(JSON.decode(value));
		}catch(Exception e) {
			return new ValuedExpression(value);
		}
		
	}

    /**
     * Input that does not start with the prefix is returned unchanged. For #{a+b} the result is
     * a+b, and a prefix without the closing suffix throws.
     */
    private static String removePrefixAndSuffix(String s) {
        if((null == s) || !s.startsWith(PREFIX)){
            return s;
        }else if(!s.endsWith(SUFFIX)){
            throw new IllegalArgumentException("Unclosed expression '" + s + "', must be ends with '" + SUFFIX + "'");
        }else{
            return s.substring(PREFIX.length(),(s.length() - SUFFIX.length()));
        }
    }
	
    private static boolean hasPrefixAndSuffix(String s){
    	if(null == s) {
    		return false;
    	}
    	
    	// Trimmed, so " #{x} " passes here; the caller trims it before removePrefixAndSuffix.
    	s = s.trim();
    	
    	if(s.startsWith(PREFIX) && s.endsWith(SUFFIX)){
            return true;
        }
        return false;
    }
    
    /**
     * A field-variable bean registered under the value's name wins over every string rule. The
     * update flag is handed to that bean when the expression is evaluated.
     */
    public Expression convertToExpr(MetaEntity entity, MetaField field, String value, boolean update) {
    	
    	if(Strings.isEmpty(value)) {
    		return null;
    	}
    	
    	FieldVariable var = factory.tryGetBean(FieldVariable.class, value);
    	if(null != var) {
    		return new FieldVariableExpr(entity, field, var, update);
    	}
    	
    	return convertToExpr(value);
    	
    }
	
	public boolean isVariable(Expression expr) {
		return expr instanceof VariableExpression;
	}
	
	/**
	 * Throws IllegalStateException for any non-literal expression, so check the expression's type
	 * first.
	 */
	public Object extractValue(Expression expr) {
		if(!(expr instanceof ValuedExpression)) {
			throw new IllegalStateException("No a value expression");
		}
		return expr.getValue();
	}
	
	/**
	 * A null value becomes the empty string rather than null.
	 */
	public String extractString(Expression expr) {
		Object v = extractValue(expr);
		return null == v ? "" : Converts.toString(v);
	}
	
	/**
	 * Holds the field variable until evaluation. The context must then be the record as Params, or
	 * evaluation throws.
	 */
	protected static final class FieldVariableExpr extends AbstractExpression {
		
		private final MetaEntity      entity;
		private final MetaField       field;
		private final FieldVariable   variable;
		private final boolean		  update;
		
		public FieldVariableExpr(MetaEntity entity, MetaField field, FieldVariable variable, boolean update) {
			this.entity   = entity;
			this.field    = field;
			this.variable = variable;
			this.update   = update;
		}
		
		@Override
		protected Object eval(Object context, Map<String, Object> vars) {
			if(!(context instanceof Params)) {
				throw new IllegalStateException("Field variable '" + variable.getClass().getName() + "' must be called with entity context");
			}
			Params record = (Params)context;
			return variable.getValue(entity, field, record, update);
		}
		
	}
	
}
