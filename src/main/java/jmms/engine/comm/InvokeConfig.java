package jmms.engine.comm;

import leap.core.validation.Valid;
import leap.core.validation.annotations.NotEmpty;
import leap.lang.convert.StringParsable;

/**
 * The bean method to invoke, configured by properties or by the expr "bean.method".
 */
@Valid
public class InvokeConfig implements StringParsable {

    @NotEmpty
    protected String bean;

    @NotEmpty
    protected String method;

    public String getBean() {
        return bean;
    }

    public void setBean(String bean) {
        this.bean = bean;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * The method is the part after the last dot, so the bean may be a class name.
     */
    @Override
    public void parseString(String s) {
        // "a.b.Svc.run" gives bean "a.b.Svc" and method "run". No dot, a leading dot (index 0) or
        // a trailing dot is rejected.
        int index = s.lastIndexOf('.');
        if(index <= 0 || index == s.length() - 1) {
            throw new IllegalArgumentException("Invalid invoke expr '" + s + "', must be 'bean.method'");
        }
        // Both parts are trimmed after the check.
        bean   = s.substring(0, index).trim();
        method = s.substring(index + 1).trim();
    }
}
