// Stand-in for the platform API, written from the project's calls.
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/** A list of the rows of one entity (the bill form); it has no data model. */
public class ListView extends FormView {

    public ListView(String formId, AbstractFormPlugin plugin, IFormView parent, Map<String, Object> customParams) {
        super(formId, plugin, parent, null, customParams, true);
    }

    public String getBillFormId() {
        return getEntityId();
    }
}
