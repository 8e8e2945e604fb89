/*
 * Base for named models that carries the API model builder linked to each model.
 */
package jmms.core.model;

import leap.web.api.meta.model.MApiModelBuilder;

public abstract class MetaModelBase extends MetaObjNamed {

    protected MApiModelBuilder apiModel;

    public MApiModelBuilder getApiModel() {
        return apiModel;
    }

    public void setApiModel(MApiModelBuilder apiModel) {
        this.apiModel = apiModel;
    }
}
