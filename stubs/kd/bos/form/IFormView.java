/*
 * Stand-in for the platform's form view together with the form engine's part: open shows a form with its
 * plug-in (initialize, then afterBindData) and a record's stored values when the "id" custom param names
 * one; the user* methods act as a user would; the view keeps what it was asked to show.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.upload.UploadOption;

public class IFormView {
    private final FormShowParameter formShowParameter;
    private final AbstractFormPlugin plugin;
    private final IDataModel model;
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private UploadOption uploadOption;
    private FormShowParameter shownForm;
    private String openedUrl;
    private boolean closed;

    protected IFormView(FormShowParameter formShowParameter, AbstractFormPlugin plugin) {
        Object id = formShowParameter.getCustomParam("id");
        DynamicObject stored = id == null ? null : BusinessDataServiceHelper.loadSingle(id, formShowParameter.getFormId());
        this.formShowParameter = formShowParameter;
        this.plugin = plugin;
        this.model = new IDataModel(plugin, stored == null ? new DynamicObject() : new DynamicObject(stored));
        plugin.setView(this);
    }

    public static IFormView open(FormShowParameter formShowParameter, AbstractFormPlugin plugin) {
        IFormView view = new IFormView(formShowParameter, plugin);
        view.bind();
        return view;
    }

    protected void bind() {
        plugin.initialize();
        plugin.afterBindData(new EventObject(this));
    }

    protected AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void listenClicks(String... keys) {
        for (String key : keys) {
            clickKeys.add(key);
        }
    }

    public void userClick(String key) {
        if (clickKeys.contains(key)) {
            ((ClickListener) plugin).click(new EventObject(new Button(key)));
        }
    }

    /** Runs an operation; false when the plug-in cancelled it. */
    public boolean userDoOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operateKey);
        plugin.beforeDoOperation(args);
        if (args.isCancel()) {
            return false;
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey));
        return true;
    }

    public BeforeClosedEvent userClose() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugin.beforeClosed(event);
        closed = true;
        return event;
    }

    /** The form shown by showForm closes with the data it returns. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = shownForm.getCloseCallBack();
        callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /** Null when the field's enabled state was never set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    /**
     * Only records the option here and ignores the callback key, whereas the platform opens an
     * upload dialog for the user.
     */
    public void showUpload(UploadOption option, String callbackKey) {
        uploadOption = option;
    }

    public UploadOption getUploadOption() {
        return uploadOption;
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void showFieldTip(FieldTip fieldTip) {
        fieldTips.add(fieldTip);
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    /**
     * The display time is ignored in this stub, whereas the platform shows the notification for
     * that many milliseconds.
     */
    public void showTipNotification(String msg, Integer milliseconds) {
        tipNotifications.add(msg);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public void showSuccessNotification(String msg, Integer milliseconds) {
        successNotifications.add(msg);
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public void showForm(FormShowParameter parameter) {
        shownForm = parameter;
    }

    public FormShowParameter getShownForm() {
        return shownForm;
    }

    /**
     * Gives null for every key in this stub, unlike the platform, which gives the control the form
     * declares under that key.
     */
    public Control getControl(String key) {
        return null;
    }

    public void openUrl(String url) {
        openedUrl = url;
    }

    public String getOpenedUrl() {
        return openedUrl;
    }
}
