/*
 * Merges API metadata builders into the engine's meta model, filling only the fields the target
 * leaves unset, so values already in the meta model win. Models are merged property by property:
 * missing properties are added, and existing ones are merged through the parameter-base fields
 * plus their own. toMetaModel and toMetaProperty build fresh targets through the same merges.
 * tryCopyValidation goes the other way, onto a validation builder, and there enums, exclusive
 * bounds and uniqueItems from the model overwrite what is already set.
 */
package jmms.engine.api;

import jmms.core.Types;
import jmms.core.model.MetaModel;
import jmms.core.model.MetaObjValidated;
import jmms.core.model.MetaParameterBase;
import jmms.core.model.MetaProperty;
import jmms.core.model.MetaUtils;

import leap.lang.Strings;
import leap.lang.meta.MComplexType;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.api.meta.model.MApiParameterBaseBuilder;
import leap.web.api.meta.model.MApiPropertyBuilder;
import leap.web.api.meta.model.MApiValidationBuilder;

/**
 * Utils used by Meta API Builders.
 */
public class ApiUtils extends MetaUtils {

    //Parameters//

    public static void tryCopyParameterBase(MApiParameterBaseBuilder from, MetaParameterBase to) {
        tryCopyNamed(from, to);

        if(null == to.getResolvedType()) {
            to.setResolvedType(from.getType());
        }

        if(Strings.isEmpty(to.getFormat())) {
            to.setFormat(from.getFormat());
        }

        // The file flag is only ever raised: a target already marked as a file stays so even when
        // the source is not.
        if(from.isFile()) {
            to.setFile(true);
        }

        // Only null counts as unset, so a value already on the target, even false, is kept.
        if(null == to.getRequired()) {
            to.setRequired(from.getRequired());
        }

        if(null == to.getDefaults()) {
            to.setDefaults(from.getDefaultValue());
        }

        if(null == to.getEnums()) {
            to.setEnums(from.getEnumValues());
        }

        // With no validation on the builder, none of the constraints below are touched, and each
        // one is copied only where the target's value is still null.
        if(null != from.getValidation()) {
            MApiValidationBuilder v = from.getValidation();
            // An empty pattern is not copied, so the target's pattern stays null.
            if(null == to.getPattern() && !Strings.isEmpty(v.getPattern())) {
                to.setPattern(v.getPattern());
            }
            // Builder enum values were applied above, so validation enum values are used only when
            // the builder had none.
            if (null == to.getEnums() && null != v.getEnumValues()) {
                to.setEnums(v.getEnumValues());
            }
            if (null == to.getMinimum()) {
                to.setMinimum(v.getMinimum());
            }
            if (null == to.getExclusiveMinimum()) {
                to.setExclusiveMinimum(v.isExclusiveMinimum());
            }
            if (null == to.getMaximum()) {
                to.setMaximum(v.getMaximum());
            }
            if (null == to.getExclusiveMaximum()) {
                to.setExclusiveMaximum(v.isExclusiveMaximum());
            }
            if (null == to.getMinLength()) {
                to.setMinLength(v.getMinLength());
            }
            if (null == to.getMaxLength()) {
                to.setMaxLength(v.getMaxLength());
            }
            if (null == to.getUniqueItems()) {
                to.setUniqueItems(v.isUniqueItems());
            }
            if (null == to.getMinItems()) {
                to.setMinItems(v.getMinItems());
            }
            if (null == to.getMaxItems()) {
                to.setMaxItems(v.getMaxItems());
            }
            if (null == to.getMultipleOf()) {
                to.setMultipleOf(v.getMultipleOf());
            }
        }

    }

    //Models//

    public static void tryCopyModel(MComplexType from, MetaModel to) {
        tryCopyModel(new MApiModelBuilder(from), to);
    }

    public static void tryCopyModel(MApiModelBuilder from, MetaModel to) {
        tryCopyNamed(from, to);

        // With several Java types, the first in the collection's iteration order becomes the
        // mapping class.
        if(null != from.getJavaTypes() && !from.getJavaTypes().isEmpty()) {
            to.setMappingClass(from.getJavaTypes().iterator().next());
        }

        // A property present in both is merged with the target's values winning, and one present
        // only in the builder is converted and added. Properties present only in the target are
        // left untouched.
        for(MApiPropertyBuilder ap : from.getProperties().values()) {

            MetaProperty mp = to.getProperty(ap.getName());

            if(null == mp) {
                to.addProperty(toMetaProperty(ap));
            } else {
                //Merge.
                tryCopyProperty(ap, mp);
            }

        }
    }

    public static void tryCopyProperty(MApiPropertyBuilder from, MetaProperty to) {
        tryCopyParameterBase(from, to);

        // The type here is a name string, converted from the builder's type through
        // Types.toTypeName, and set only when the target's type is null or empty.
        if(Strings.isEmpty(to.getType())) {
            to.setType(Types.toTypeName(from.getType()));
        }

        if(null == to.getMappingProperty()) {
            to.setMappingProperty(from.getBeanProperty());
        }

        if(null == to.getReadOnly()) {
            to.setReadOnly(from.getReadOnly());
        }
    }

    /**
     * Besides the merge, it keeps the builder on the model and gives each property the builder
     * property of the same name, or null if the builder has none.
     */
    public static MetaModel toMetaModel(MComplexType ct) {
        MetaModel m = new MetaModel();

        MApiModelBuilder am = new MApiModelBuilder(ct);

        tryCopyModel(am, m);
        m.setApiModel(am);

        m.getProperties().values().forEach((p) -> {
            p.setApiProperty(am.getProperties().get(p.getName()));
        });

        return m;
    }

    /**
     * Merges into an empty property, so the result holds just what tryCopyProperty copies from the
     * builder.
     */
    public static MetaProperty toMetaProperty(MApiPropertyBuilder p) {
        MetaProperty mp = new MetaProperty();
        tryCopyProperty(p, mp);
        return mp;
    }

    //Others//


    public static void tryCopyValidation(MetaObjValidated mv, MApiValidationBuilder v) {
        // Does nothing when either side is null.
        if(null == mv || null == v) {
            return;
        }

        if(Strings.isEmpty(v.getPattern())) {
            // The model's pattern is used only when the builder's pattern is empty, and it may
            // itself be null.
            v.setPattern(null == mv.getPattern() ? null : mv.getPattern());
        }

        // A non-empty enum array replaces any enum values the builder already had, unlike the
        // null-guarded fields below.
        if(null != mv.getEnums() && mv.getEnums().length > 0) {
            v.setEnumValues(mv.getEnums());
        }

        if(null == v.getMinimum()) {
            v.setMinimum(mv.getMinimum());
        }

        if(null == v.getMaximum()) {
            v.setMaximum(mv.getMaximum());
        }

        if(null == v.getMinLength()) {
            v.setMinLength(mv.getMinLength());
        }

        if(null == v.getMaxLength()) {
            v.setMaxLength(mv.getMaxLength());
        }

        if(null == v.getMinItems()) {
            v.setMinItems(mv.getMinItems());
        }

        if(null == v.getMaxItems()) {
            v.setMaxItems(mv.getMaxItems());
        }

        if(null == v.getMultipleOf()) {
            v.setMultipleOf(mv.getMultipleOf());
        }

        // These three overwrite the builder whenever the model sets them: an exclusiveMinimum of
        // false in the model clears a true already on the builder.
        if(null != mv.getExclusiveMinimum()) {
            v.setExclusiveMinimum(mv.getExclusiveMinimum());
        }

        if(null != mv.getExclusiveMaximum()) {
            v.setExclusiveMaximum(mv.getExclusiveMaximum());
        }

        if(null != mv.getUniqueItems()) {
            v.setUniqueItems(mv.getUniqueItems());
        }
    }

}
