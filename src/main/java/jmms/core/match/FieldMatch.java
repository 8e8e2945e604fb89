package jmms.core.match;

import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;

/**
 * One entry of "matches": the name of a {@link FieldMatcher} bean and the properties set on it.
 */
public class FieldMatch {

    protected String              matcher;
    /**
     * Properties set on the matcher bean.
     */
    protected Map<String, Object> params;
    /**
     * Not read from the "matches" entry itself, and null until set.
     */
    protected FieldMatcher        matcherBean;

    public String getMatcher() {
        return matcher;
    }

    public void setMatcher(String matcher) {
        this.matcher = matcher;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public FieldMatcher getMatcherBean() {
        return matcherBean;
    }

    public void setMatcherBean(FieldMatcher matcherBean) {
        this.matcherBean = matcherBean;
    }

    /**
     * False when no matcher bean was resolved.
     */
    public boolean match(MetaEntity entity, MetaField field) {
        // An unresolved matcher selects nothing instead of failing.
        return null != matcherBean && matcherBean.match(entity, field);
    }
}
