package kd.bos.designer.property.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.upload.UploadOption;

public class PictureResourcePluginTest {

    @Before
    public void context() {
        RequestContext.set(new RequestContext("tenant1", "account1", 1L, "admin", "en_US"));
    }

    @After
    public void clearIsv() {
        System.clearProperty("isv.id");
    }

    static IFormView open(OperationStatus status, Object id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_pictureresediter");
        parameter.setStatus(status);
        parameter.setCustomParam("id", id);
        return IFormView.open(parameter, new PictureResourcePlugin());
    }

    static DynamicObject row(Object id, String field, Object value) {
        DynamicObject row = new DynamicObject();
        row.set("id", id);
        row.set(field, value);
        return row;
    }

    @Test
    public void theEnabledFieldsFollowTheStatusAndTheIsv() {
        IFormView added = open(OperationStatus.ADDNEW, null);
        assertEquals(false, added.getEnable("furl0"));
        assertNull(added.getEnable("fpath"));
        assertNull(added.getEnable("categoryid"));
        IFormView edited = open(OperationStatus.EDIT, null);
        assertEquals(false, edited.getEnable("categoryid"));
        assertNull(edited.getEnable("fnumber"));
        IFormView viewed = open(OperationStatus.VIEW, null);
        assertEquals(false, viewed.getEnable("fnumber"));
        assertEquals(false, viewed.getEnable("fpath"));
        assertEquals(false, open(null, null).getEnable("fpath"));
        System.setProperty("isv.id", "isv_acme");
        IFormView other = open(OperationStatus.ADDNEW, null);
        assertEquals(false, other.getEnable("fpath"));
        assertEquals("isv_acme", other.getModel().getValue("isv"));
    }

    @Test
    public void aStoredRecordShowsItsFileNameAndItsNameInTheCurrentLocaleElseInChinese() {
        OrmLocaleValue name = new OrmLocaleValue();
        name.put("zh_CN", "标志");
        DynamicObject stored = row(7001L, "fname", name);
        stored.set("furl0", "/icons/a/logo.png");
        BusinessDataServiceHelper.save("ide_pictureresediter", stored);
        IFormView view = open(OperationStatus.EDIT, 7001L);
        assertEquals("logo", view.getModel().getValue("ffilename"));
        assertEquals("标志", view.getModel().getValue("fname"));
        name.put("en_US", "Logo");
        assertEquals("Logo", open(OperationStatus.EDIT, 7001L).getModel().getValue("fname"));
        BusinessDataServiceHelper.delete("ide_pictureresediter", 7001L);
    }

    @Test
    public void pickingACategoryFillsThePathAndClearingItLocksTheUrl() {
        BusinessDataServiceHelper.save("bos_resourcecategory", row(7101L, "longnumber", "a.b.c"));
        IFormView view = open(OperationStatus.ADDNEW, null);
        view.getModel().setValue("furl0", "/old.png");
        view.getModel().setValue("categoryid", row(7101L, "name", "c"));
        assertEquals("/a/b/c/", view.getModel().getValue("fpath"));
        assertEquals("", view.getModel().getValue("furl0"));
        assertEquals(true, view.getEnable("furl0"));
        FieldTip tip = view.getFieldTips().get(0);
        assertTrue(tip.isSuccess());
        assertEquals("fpath", tip.getFieldKey());
        view.getModel().setValue("categoryid", null);
        assertEquals(false, view.getEnable("furl0"));
        view.getModel().setValue("fpath", "/a/b?/");
        assertFalse(view.getFieldTips().get(1).isSuccess());
    }

    @Test
    public void theUploadButtonAsksForPngFilesAndCancelClosesWithoutTheUnsavedDataQuestion() {
        IFormView view = open(OperationStatus.ADDNEW, null);
        view.userClick("btnupload");
        UploadOption option = view.getUploadOption();
        assertEquals("上传图片", option.getTitle());
        assertTrue(option.isMultiple());
        assertEquals(".png", option.getSuffix());
        view.userClick("btncancel");
        assertTrue(view.isClosed());
        assertFalse(view.userClose().isCheckDataChange());
    }

    @Test
    public void saveJoinsPathNameAndFormatIntoTheUrl() {
        IFormView view = edit(OperationStatus.ADDNEW, "/icons/a/", "logo");
        assertTrue(view.userDoOperation("save"));
        assertEquals("/icons/a/logo.png", view.getModel().getValue("furl0"));
        IFormView dotted = edit(OperationStatus.ADDNEW, "/images/a/", "logo.jpg");
        assertTrue(dotted.userDoOperation("save"));
        assertEquals("/images/a/logo.jpg", dotted.getModel().getValue("furl0"));
    }

    @Test
    public void saveIsCancelledForAnInvalidPathOrAPathOutsideTheCategoryForms() {
        IFormView invalid = edit(OperationStatus.ADDNEW, "/icons/a?/", "logo");
        assertFalse(invalid.userDoOperation("save"));
        assertFalse(invalid.getFieldTips().get(invalid.getFieldTips().size() - 1).isSuccess());
        IFormView outside = edit(OperationStatus.ADDNEW, "/other/a/", "logo");
        assertFalse(outside.userDoOperation("save"));
        assertTrue(outside.getTipNotifications().get(0).startsWith("分类路径格式不符合规范"));
        System.setProperty("isv.id", "isv_acme");
        assertTrue(edit(OperationStatus.ADDNEW, "/other/a/", "logo").userDoOperation("save"));
    }

    @Test
    public void aNewRecordWithAnExistingUrlIsRefused() {
        BusinessDataServiceHelper.save("ide_pictureresediter", row(7201L, "furl0", "/images/dup.png"));
        IFormView added = edit(OperationStatus.ADDNEW, "/images/", "dup");
        assertFalse(added.userDoOperation("save"));
        assertTrue(added.getTipNotifications().get(0).startsWith("已存在相同的图片资源完整路径"));
        assertNull(added.getModel().getValue("furl0"));
        assertTrue(edit(OperationStatus.EDIT, "/images/", "dup").userDoOperation("save"));
        BusinessDataServiceHelper.delete("ide_pictureresediter", 7201L);
    }

    @Test
    public void anEditFormClosingWithAPathSetsThePath() {
        PictureResourcePlugin plugin = new PictureResourcePlugin();
        IFormView view = IFormView.open(new FormShowParameter(), plugin);
        FormShowParameter child = new FormShowParameter();
        child.setCloseCallBack(new CloseCallBack(plugin, "edit"));
        view.showForm(child);
        view.closeShownForm("/images/x/");
        assertEquals("/images/x/", view.getModel().getValue("fpath"));
        child.setCloseCallBack(new CloseCallBack(plugin, "other"));
        view.closeShownForm("/images/y/");
        assertEquals("/images/x/", view.getModel().getValue("fpath"));
    }

    private static IFormView edit(OperationStatus status, String path, String fileName) {
        IFormView view = open(status, null);
        view.getModel().setValue("fpath", path);
        view.getModel().setValue("ffilename", fileName);
        view.getModel().setValue("fformat", "png");
        return view;
    }
}
