/*
 * Yields the current caller's identity as a field value. It returns null without a security
 * context and "anonymous" when the caller is unauthenticated; otherwise it returns the user id,
 * falling back to the client id. When a meta record is supplied, it also fills in the name, title
 * or client id for that field's entry.
 */
package jmms.engine.variable;

import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRecord;

import leap.core.security.Authentication;
import leap.core.security.ClientPrincipal;
import leap.core.security.SecurityContext;
import leap.core.security.UserPrincipal;
import leap.lang.params.Params;

public class IdentityVariable extends FieldVariableWithMeta {

    @Override
    protected Object getValue(MetaEntity entity, MetaField field, Params record, boolean update, MetaRecord meta) {
        SecurityContext sc = SecurityContext.tryGetCurrent();
        if(null == sc) {
            return null;
        }

        Authentication authc = sc.getAuthentication();
        if(!authc.isAuthenticated()) {
            return "anonymous";
        }

        Object value = null;
        // The entry exists only when the entity has a meta field; every meta write below is
        // skipped otherwise.
        MetaRecord.MetaVal mv = null == meta ? null : meta.mustGetField(field.getName());

        UserPrincipal user = authc.getUser();
        if(null != user) {
            value = user.getIdAsString();
            if(null != mv) {
                mv.setName(user.getLoginName());
                mv.setTitle(user.getName());
            }
        }

        ClientPrincipal client = authc.getClient();
        if(null != client) {
            // The client supplies the value only when there is no user; with a user present, the
            // client id is kept as an extra meta property instead.
            if(null == value) {
                value = client.getIdAsString();

                if(null != mv) {
                    Map<String,Object> map = client.getProperties();
                    if(null != map) {
                        Object title = map.get("title");
                        if(null != title) {
                            mv.setTitle(title.toString());
                        }
                        Object name = map.get("name");
                        if(null != name) {
                            // Title takes precedence: with only "name" present, it becomes the
                            // title; with both present, "title" sets the title and "name" sets the
                            // name.
                            if(null == title) {
                                mv.setTitle(name.toString());
                            }else {
                                mv.setName(name.toString());
                            }
                        }
                    }
                }
            }else{
                if(null != mv) {
                    mv.setDynaProperty("clientId",client.getIdAsString());
                }
            }
        }

        return value;
    }

}
