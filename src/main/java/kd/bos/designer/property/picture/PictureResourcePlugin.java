/*
 * Adds the editor form for one picture resource, which derives the storage path from the chosen
 * category and the full URL from path, file name and format. propertyChanged fills fpath through
 * setPath when a category is picked and shows a validity tip when fpath changes. beforeDoOperation
 * checks the path, joins it with the file name into furl0 and, for new records only, rejects a
 * furl0 that already exists. afterBindData sets which fields are editable for the current status
 * and ISV, and restores the file name and localized name when editing.
 */
package kd.bos.designer.property.picture;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.picture.common.PictureResourceKit;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.upload.UploadOption;

import org.apache.commons.collections4.MapUtils;

public class PictureResourcePlugin extends AbstractFormPlugin implements ClickListener {


    private static final String BTN_UPLOAD = "btnupload";
    private static final String FPATH = "fpath";
    private static final String FURL_0 = "furl0";
    private static final String CATEGORY_ID = "categoryid";
    private static final String FNAME = "fname";

    private static final String BOS_PICTURE = "bos-picture";

    @Override
    public void initialize() {
        // Click listeners are registered here, but click acts only on the upload and cancel
        // buttons.
        this.addClickListeners("btncancel", BTN_UPLOAD, "btnok", FPATH);
    }

    @Override
    public void afterBindData(EventObject e) {
        String currentIsv = ISVService.getISVInfo().getId();
        // For an ISV other than an empty id or the special-cased id, the storage path cannot be
        // edited by hand.
        if (StringUtils.isNotBlank(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {
            this.getView().setEnable(false, FPATH);
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 编辑图片时回显文件名
        Object fullPath = this.getModel().getValue(FURL_0);
        // The file name is recovered from furl0 as the text after the last "/" up to the first
        // ".". For example, /icons/a/logo.png gives logo.
        if (StringUtils.isNotBlank(fullPath)) {
            String fileName = StringUtils.substringAfterLast(fullPath.toString(), "/");
            fileName = StringUtils.substringBefore(fileName, ".");
            this.getModel().setValue("ffilename", fileName);
        }
        // The stored URL is never editable. View locks everything, edit also locks the category,
        // and any other status locks the path as well.
        if (status == OperationStatus.VIEW) {
            this.getView().setEnable(false, CATEGORY_ID, FPATH, "ftag", FURL_0, "fnumber", FNAME);
        }
        else if (status == OperationStatus.EDIT) {
            this.getView().setEnable(false, CATEGORY_ID, FURL_0);
        }
        else if (status == OperationStatus.ADDNEW) {
            this.getView().setEnable(false, FURL_0);
        }
        else {
            this.getView().setEnable(false, CATEGORY_ID, FPATH, "ftag", FURL_0, "fnumber", FNAME);
        }
        this.getModel().setValue("isv", currentIsv);

        String name = "";
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        // When an id is passed in, the name is reloaded in the current locale. If that value is
        // empty, the zh_CN value is used instead.
        if (!ObjectUtils.isEmpty(id)) {
            DynamicObject pictureInfo = BusinessDataServiceHelper.loadSingle(id, "ide_pictureresediter", FNAME);
            if (pictureInfo != null) {
                Object fname = pictureInfo.get(FNAME);
                if (fname != null) {
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) fname;
                    name = ormLocaleValue.getLocaleValue();
                    if (StringUtils.isEmpty(name)) {
                        name = ormLocaleValue.getLocaleValue_zh_CN();
                    }
                    this.getModel().setValue(FNAME, name);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check means closing the form never prompts about unsaved
        // edits.
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The key is lowercased before matching, so the case labels must be lowercase.
        switch (btn.getKey().toLowerCase()) {
            case BTN_UPLOAD:
                UploadOption opt = new UploadOption();
                // The upload accepts several files at once but only the .png suffix. The result
                // comes back under the btnupload callback key.
                opt.setMultiple(true);
                opt.setTitle(ResManager.loadKDString("上传图片", "PictureResourcePlugin_0",
                        "bos-designer-plugin"));
                opt.setSuffix(".png");
                this.getView().showUpload(opt, BTN_UPLOAD);
                break;
            case "btncancel":
                this.getView().close();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only an "edit" callback that returns non-null data overwrites the storage path.
        if ("edit".equals(event.getActionId())) {
            Object path = event.getReturnData();
            if (path != null) {
                this.getModel().setValue(FPATH, path);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String categoryPath = String.valueOf(this.getView().getModel().getValue(FPATH));
        FieldTip fieldTip = this.genFieldTip(FPATH);
        // The two path checks set cancel but do not return, so furl0 is still rebuilt afterwards.
        // The category-format check applies only to an empty ISV id or the special-cased id.
        if (!PictureResourceKit.checkPathValidity(categoryPath)) {
            this.getView().showFieldTip(fieldTip);
            args.setCancel(true);
        }

        String currentIsv = ISVService.getISVInfo().getId();
        if ((StringUtils.isEmpty(currentIsv) || "kingdee".equalsIgnoreCase(currentIsv))
                && !PictureResourceKit.checkPathCategoryValidity(categoryPath)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("分类路径格式不符合规范，请根据静态资源git仓库地址填写，路径规范：/icons/...、/images/...、/kingdee/领域标识/images/...", "ImageAction_5", BOS_PICTURE));
            args.setCancel(true);
        }

        // 完整路径由存放路径和文件名称拼接生成
        Object path = this.getModel().getValue(FPATH);
        Object fileName = this.getModel().getValue("ffilename");
        Object format = this.getModel().getValue("fformat");
        Object fullPath = null;
        // A file name that already contains a dot is used as is. Otherwise the format is added, so
        // /icons/a/ plus logo plus png gives /icons/a/logo.png.
        if (fileName.toString().contains(".")) {
            fullPath = path.toString() + fileName.toString();
        }
        else {
            fullPath = path.toString() + fileName.toString() + "." + format;
        }
        // 仅新增时校验完整路径是否重复
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                && isStaticResourceUrlExists(String.valueOf(fullPath))) {
            this.getView().showTipNotification(ResManager.loadKDString("已存在相同的图片资源完整路径，图片资源包上传失败。当前路径根据上传图片的“文件名称+本地存放路径”自动生成。您可以通过以下方式调整：1.修改文件名称；2.更换其他本地路径存放图片资源包。",
                    "ImageAction_10", BOS_PICTURE));
            args.setCancel(true);
            return;
        }
        else {
            this.getModel().setValue(FURL_0, fullPath);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A category change first clears furl0. A new category makes furl0 editable and fills the
        // path, while clearing the category locks furl0 again.
        boolean isCategoryChanged = e.getProperty().getName().equals(CATEGORY_ID);
        boolean isPath = e.getProperty().getName().equals(FPATH);

        if (isCategoryChanged) {
            if (e.getChangeSet()[0].getNewValue() != null) {
                this.getView().setEnable(true, FURL_0);
                this.getModel().setValue(FURL_0, "");
                this.setPath();
            }
            else {
                this.getView().setEnable(false, FURL_0);
                this.getModel().setValue(FURL_0, "");
            }
        }

        if (isPath) {
            String categoryPath = String.valueOf(this.getView().getModel().getValue(FPATH));
            FieldTip fieldTip = this.genFieldTip(FPATH);
            if (!PictureResourceKit.checkPathValidity(categoryPath)) {
                this.getView().showFieldTip(fieldTip);
            }
            else {
                // The same tip object is reused, and marking it successful shows the path as valid
                // instead of leaving the error.
                fieldTip.setSuccess(true);
                this.getView().showFieldTip(fieldTip);
            }
        }
    }

    /**
     * Each call returns a fresh tip that starts unsuccessful at Info level, so callers show it as
     * an error unless they flip it to success.
     */
    private FieldTip genFieldTip(String fieldKey) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setTip(ResManager.loadKDString("仅支持英文字符、数字、-、_、空格和/", "ImageAction_4",
                BOS_PICTURE));
        fieldTip.setFieldKey(fieldKey);
        fieldTip.setTipsType(FieldTip.FieldTipsTypes.others);
        fieldTip.setLevel(FieldTip.FieldTipsLevel.Info);
        fieldTip.setSuccess(false);
        return fieldTip;
    }

    /**
     * Expects a category to be selected, because it is only called after a non-null category
     * change. The category's long number becomes the path, so a.b.c gives /a/b/c/.
     */
    private void setPath() {
        DynamicObject categoryId = (DynamicObject) this.getModel().getValue(CATEGORY_ID);
        String longNumber = null;
        DynamicObject categoryObj = BusinessDataServiceHelper.loadSingle(categoryId.getPkValue(), "bos_resourcecategory");
        longNumber = (String) categoryObj.get("longnumber");

        // 由分类长编码生成存放路径
        String path = "/" + longNumber.replace(".", "/") + "/";
        this.getModel().setValue(FPATH, path);
    }

    /**
     * 判断图片资源包的完整路径是否存在，存在则不允许重复导入
     */
    private boolean isStaticResourceUrlExists(String url) {
        // The match on furl0 is exact, and any returned row counts as a duplicate.
        Map<Object, DynamicObject> pictures = BusinessDataServiceHelper
                .loadFromCache("ide_pictureresediter", "furl0,rtlimageshowtype",
                        new QFilter[] { new QFilter(FURL_0, "=", url) });
        if (MapUtils.isNotEmpty(pictures)) {
            return true;
        }
        return false;
    }


}
