// Stand-in for the platform API, written from the project's calls.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.StubStore;

/**
 * An open form with its plug-in. It fires the plug-in's events as the platform would and records
 * what it was asked to show (see record()). The open/event methods are the stand-in's own.
 */
public class FormView implements IFormView {

    private final String formId;
    private final AbstractFormPlugin plugin;
    private final IFormView parent;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, AbstractFormPlugin> clickListeners = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormShowParameter> closedForms = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> updateViews = new ArrayList<>();
    private final List<String> filters = new ArrayList<>();
    private Object returnedData;
    private boolean closed;

    protected FormView(String formId, AbstractFormPlugin plugin, IFormView parent, Object pk,
            Map<String, Object> customParams, boolean list) {
        this.formId = formId;
        this.plugin = plugin;
        this.parent = parent;
        showParameter.setFormId(formId);
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        if (list || !EntityMetadataCache.exists(formId)) {
            model = null;
        } else {
            DynamicObject data = pk == null ? new DynamicObject(EntityMetadataCache.getDataEntityType(formId))
                    : BusinessDataServiceHelper.loadSingle(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk, formId, "id");
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " with id " + pk);
            }
            model = new FormDataModel(EntityMetadataCache.getDataEntityType(formId), data);
            model.plugin = plugin;
        }
    }

    /** Opens the form: registerListener, afterCreateNewData (new data only), afterBindData. */
    public static FormView open(String formId, AbstractFormPlugin plugin, IFormView parent, Object pk,
            Map<String, Object> customParams) {
        FormView view = plugin instanceof AbstractMobListPlugin ? new ListView(formId, plugin, parent, customParams)
                : new FormView(formId, plugin, parent, pk, customParams, false);
        if (plugin != null) {
            plugin.setView(view);
            plugin.registerListener(new EventObject(view));
            if (view.model != null && pk == null) {
                plugin.afterCreateNewData(new EventObject(view.model));
            }
            plugin.afterBindData(new EventObject(view));
        }
        return view;
    }

    public static FormView open(String formId) {
        return open(formId, null, null, null, null);
    }

    public void addClickListener(String key, AbstractFormPlugin listener) {
        clickListeners.put(key, listener);
    }

    public void click(String key) {
        AbstractFormPlugin listener = clickListeners.get(key);
        if (listener == null) {
            throw new IllegalStateException("no click listener on " + key);
        }
        listener.click(new EventObject(getControl(key)));
    }

    /** Sets a header field (row < 0) or an entry field of a row, as a user would. */
    public void setValue(String name, Object value, int row) {
        if (row < 0) {
            model.setValue(name, value);
        } else {
            model.setValue(name, value, row);
        }
    }

    public void deleteRow(String entry, int row) {
        model.deleteEntryRow(entry, row);
    }

    /** The last shown form with a close callback that is still open closes with the data. */
    public void closeChild(Object returnData) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter child = shownForms.get(i);
            if (child.getCloseCallBack() != null && !closedForms.contains(child)) {
                closedForms.add(child);
                ((AbstractFormPlugin) child.getCloseCallBack().getPlugin()).closedCallBack(
                        new ClosedCallBackEvent(this, child.getCloseCallBack().getActionId(), returnData));
                return;
            }
        }
        throw new IllegalStateException("no open child form with a close callback");
    }

    public void setFilter() {
        List<QFilter> list = new ArrayList<>();
        ((AbstractMobListPlugin) plugin).setFilter(new SetFilterEvent(list));
        for (QFilter filter : list) {
            filters.add(String.valueOf(filter));
        }
    }

    /** Clicks the list row of the entry row with that pk (searched in the rows of this form's entity). */
    public void rowClick(Object entryPk) {
        for (DynamicObject row : StubStore.rows(formId)) {
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp) {
                    for (DynamicObject entry : row.getDynamicObjectCollection(property.getName())) {
                        if (String.valueOf(entry.getPkValue()).equals(String.valueOf(entryPk))) {
                            ((AbstractMobListPlugin) plugin).listRowClick(
                                    new ListRowClickEvent(this, new ListSelectedRow(row.getPkValue(), entry.getPkValue())));
                            return;
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("no " + formId + " row holds entry row " + entryPk);
    }

    /** What the view did so far, as JSON. */
    public JSONObject record() {
        JSONObject record = new JSONObject(new LinkedHashMap<>());
        record.put("form", formId);
        record.put("tips", new ArrayList<>(tips));
        record.put("errors", new ArrayList<>(errors));
        List<Map<String, Object>> shown = new ArrayList<>();
        for (FormShowParameter child : shownForms) {
            Map<String, Object> form = new LinkedHashMap<>();
            form.put("formId", child.getFormId());
            form.put("showType", child.getOpenStyle().getShowType() == null ? null : child.getOpenStyle().getShowType().name());
            form.put("actionId", child.getCloseCallBack() == null ? null : child.getCloseCallBack().getActionId());
            form.put("customParams", new LinkedHashMap<>(child.getCustomParams()));
            form.put("closed", closedForms.contains(child));
            shown.add(form);
        }
        record.put("shownForms", shown);
        record.put("urls", new ArrayList<>(urls));
        record.put("returnedData", returnedData);
        record.put("closed", closed);
        record.put("updateViews", new ArrayList<>(updateViews));
        Map<String, List<String>> comboItems = new LinkedHashMap<>();
        for (Control control : controls.values()) {
            if (control instanceof ComboEdit) {
                List<String> values = new ArrayList<>();
                for (ComboItem item : ((ComboEdit) control).getComboItems()) {
                    values.add(item.getValue());
                }
                comboItems.put(control.getKey(), values);
            }
        }
        record.put("comboItems", comboItems);
        record.put("filters", new ArrayList<>(filters));
        record.put("model", model == null ? null : StubStore.toJson(model.getDataEntity(true)));
        return record;
    }

    public String getEntityId() {
        return formId;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /** A ComboEdit for a combo field, a Control for another field or a click key, else null. */
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            IDataEntityProperty property = model == null ? null : model.getProperty(key);
            if (property instanceof ComboProp) {
                control = new ComboEdit(key);
            } else if (property != null || clickListeners.containsKey(key)) {
                control = new Control(key);
            } else {
                return null;
            }
            controls.put(key, control);
        }
        return control;
    }

    /**
     * Only appends the message to the record in this stub, while the platform shows it to the user
     * as a tip notification.
     */
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /**
     * Only appends the message to the record in this stub, while the platform shows it to the user
     * as an error notification.
     */
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    /**
     * Only records the URL in this stub; nothing is opened, while the platform opens the URL in
     * the client.
     */
    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * Only records the parameter in this stub: no child form opens and no child plug-in runs,
     * while the platform opens the form.
     */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /**
     * Only keeps the data for record() in this stub; no parent plug-in is called.
     */
    public void returnDataToParent(Object returnData) {
        returnedData = returnData;
    }

    /**
     * Only sets a flag in this stub: the view stays usable and nothing reaches the parent, while
     * the platform closes the page.
     */
    public void close() {
        closed = true;
    }

    /**
     * Only records an empty key in this stub, while the platform refreshes the form on the client.
     */
    public void updateView() {
        updateViews.add("");
    }

    public void updateView(String key) {
        updateViews.add(key);
    }

    public void updateView(String key, int rowIndex) {
        updateViews.add(key + "[" + rowIndex + "]");
    }

    public void updateView(String key, int rowIndex, int parentRowIndex) {
        updateViews.add(key + "[" + parentRowIndex + "][" + rowIndex + "]");
    }
}
