/*
 * Stand-in for the platform's form engine at work (the host's part): puts a resource category and two
 * pictures into the data store, opens the picture resource editor as a new record, picks the category,
 * types a file name and format and saves; then opens the list, selects the pictures and exports them as
 * SQL. It prints what the views showed and where the script was written.
 */
package kd.bos.form;

import java.util.Date;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.designer.property.picture.PictureResourceListPlugin;
import kd.bos.designer.property.picture.PictureResourcePlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormHost {

    public static void main(String[] args) {
        RequestContext.set(new RequestContext("tenant1", "account1", 1L, System.getProperty("context.userName", "admin"), "zh_CN"));
        DynamicObject category = new DynamicObject();
        category.set("id", 100L);
        category.set("name", "Icons");
        category.set("number", System.getProperty("isv.id", ""));
        category.set("longnumber", "icons.common");
        category.set("level", 2);
        category.set("enable", "1");
        category.set("parent", 0L);
        category.set("creator", 1L);
        BusinessDataServiceHelper.save("bos_resourcecategory", category);
        for (long id = 1; id <= 2; id++) {
            DynamicObject picture = new DynamicObject();
            OrmLocaleValue name = new OrmLocaleValue();
            name.put("zh_CN", "Picture " + id);
            picture.set("id", id);
            picture.set("isv", System.getProperty("isv.id", ""));
            picture.set("fnumber", "pic" + id);
            picture.set("furl0", "/icons/common/pic" + id + ".png");
            picture.set("ftype", "png");
            picture.set("fformat", "png");
            picture.set("fpath", "/icons/common/");
            picture.set("fcreatedate", new Date(System.currentTimeMillis() + id * 1000L));
            picture.set("categoryid", category);
            picture.set("fname", name);
            BusinessDataServiceHelper.save("ide_pictureresediter", picture);
        }

        FormShowParameter editorParameter = new FormShowParameter();
        editorParameter.setFormId("ide_pictureresediter");
        editorParameter.setStatus(OperationStatus.ADDNEW);
        IFormView editor = IFormView.open(editorParameter, new PictureResourcePlugin());
        System.out.println("editor opened: furl0 enabled=" + editor.getEnable("furl0"));
        editor.getModel().setValue("categoryid", category);
        System.out.println("category picked: fpath=" + editor.getModel().getValue("fpath") + ", furl0 enabled=" + editor.getEnable("furl0")
                + ", path tip success=" + editor.getFieldTips().get(editor.getFieldTips().size() - 1).isSuccess());
        editor.getModel().setValue("ffilename", "logo");
        editor.getModel().setValue("fformat", "png");
        boolean saved = editor.userDoOperation("save");
        System.out.println("saved=" + saved + ": furl0=" + editor.getModel().getValue("furl0") + ", tips=" + editor.getTipNotifications());

        FormShowParameter listParameter = new FormShowParameter();
        listParameter.setFormId("ide_pictureresediter");
        IListView list = IListView.openList(listParameter, new PictureResourceListPlugin());
        System.out.println("list rows: " + list.getRows().size());
        list.userSelectRows(1L, 2L);
        list.userClickItem("bargensql");
        System.out.println("list notices: " + list.getSuccessNotifications() + " " + list.getTipNotifications());
        System.out.println("SQL script: " + list.getOpenedUrl());
    }
}
