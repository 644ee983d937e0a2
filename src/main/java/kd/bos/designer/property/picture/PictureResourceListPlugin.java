/*
 * Adds a picture-resource list that is filtered by the current ISV, reloads after a batch import
 * and exports the selected pictures as a re-runnable SQL script. itemClick either opens the import
 * form, whose close callback refreshes the list, or builds the script. To build it, it loads the
 * selected rows and optionally the ISV's resource category rows, then passes each to
 * genResCategorySql or genResSql. Both write DELETE-then-INSERT pairs whose text values go through
 * quoteSqlText. exportSql hands the finished bytes to the temp file cache for download.
 */
package kd.bos.designer.property.picture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PictureResourceListPlugin
        extends AbstractListPlugin
        implements ItemClickListener {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Every generated statement ends with a semicolon and CRLF, so the exported script can be run
     * statement by statement.
     */
    private static final String SQL_STATEMENT_END = ";\r\n";

    private static final String VALUES_CLAUSE = " VALUES ";

    private static final String BOS_PICTURE = "bos-picture";

    @Override
    public void setFilter(SetFilterEvent e) {
        // An empty ISV id and the special-cased id both see their own rows plus rows with an empty
        // isv. Any other ISV sees only rows tagged with its own id. Newest rows come first in both
        // cases.
        String currentIsv = ISVService.getISVInfo().getId();
        if (StringUtils.isEmpty(currentIsv) || "kingdee".equalsIgnoreCase(currentIsv)) {
            e.addCustomQFilter(new QFilter("isv", "=", currentIsv).or("isv", "=", ""));
            e.setOrderBy("fcreatedate desc");
        }
        else {
            e.addCustomQFilter(new QFilter("isv", "=", currentIsv));
            e.setOrderBy("fcreatedate desc");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // "barbatchimport" opens the import form modally. Its close callback key must match the
        // action id checked in closedCallBack, or the list will not refresh.
        if ("barbatchimport".equals(evt.getItemKey())) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "batchinput"));
            param.setFormId("ide_importresource");
            getView().showForm(param);
        }
        else if ("bargensql".equals(evt.getItemKey())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");

            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With nothing selected, the user gets a tip and no script is produced.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。",
                        "PictureResourceListPlugin_2", BOS_DESIGNER_PLUGIN),
                        3000);
                return;
            }

            Object[] pkids = selectedRows.getPrimaryKeyValues();
            // Only the selected primary keys are loaded, so the script covers just the selected
            // rows. Their order follows the returned map, not the list.
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkids, "ide_pictureresediter");

            StringBuilder sb = new StringBuilder();
            String enter = "\r\n";
            sb.append("/*  creator：").append(RequestContext.get().getUserName()).append(enter);
            sb.append(ResManager.loadKDString("本脚本为预插脚本，可放入安装部署包内部署到正式环境。" +
                            enter + "注意：t_bas_pictureresource表的frtlimageshowtype字段在苍穹V7.0.12" +
                            "添加，若生产环境版本低于此版本，请手动删除该字段。" + enter,
                    "PictureResourceListPlugin_0",
                    BOS_PICTURE));
            sb.append("********************************************************************* \r\n ");
            sb.append("*/ \r\n ");
            String currentIsv = ISVService.getISVInfo().getId();
            // 非金蝶ISV时同时导出资源分类
            if (!StringUtils.isEmpty(currentIsv) && !"kingdee".equalsIgnoreCase(currentIsv)) {
                QFilter filter = new QFilter("number", "=", currentIsv);
                DynamicObjectCollection categoryObjs = QueryServiceHelper.query("bos_resourcecategory",
                        "id, name, number, enable, status, level, isleaf, parent, longnumber, modifytime, createtime,creator", new QFilter[] {filter});
                for (DynamicObject dynObj : categoryObjs) {
                    String categoryString = genResCategorySql(dynObj);
                    sb.append(categoryString);
                }
            }
            for (DynamicObject obj : objs.values()) {
                String ssql = genResSql(obj);
                // An empty statement string is skipped rather than appended.
                if (StringUtils.isNotEmpty(ssql)) {
                    sb.append(ssql);
                }
            }
            // getBytes() uses the JVM's default charset, so the localized text in the script is
            // encoded with that charset.
            this.exportSql(sb.toString().getBytes());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("batchinput".equals(e.getActionId())) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * Builds four statements for one category row. It deletes by long number and then inserts into
     * the category table, then deletes by id and then inserts into its locale table. Because each
     * insert follows a delete of the same key, running the script twice does not duplicate rows.
     * FISLEAF is always written as 0 and FSTATUS always as 'C'.
     */
    private String genResCategorySql(DynamicObject obj) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM t_bas_resourcecategory WHERE flongnumber = ");
        sb.append("'").append(quoteSqlText(obj.getString("longnumber"))).append("'")
                .append(SQL_STATEMENT_END);
        sb.append("INSERT INTO t_bas_resourcecategory(FID,FISLEAF,FLEVEL,FPARENTID,FLONGNUMBER,FNUMBER,fcreatetime,fmodifytime,fenable,fstatus, fcreatorid)");
        sb.append(VALUES_CLAUSE);
        sb.append(" (");
        // The id is written unquoted as a number, while level and parent are quoted as text.
        sb.append(obj.get("id"))
                .append(" , ");
        sb.append("0").append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("level"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.get("parent"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("longnumber"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("number"))).append("'")
                .append(" , ");

        // A missing create or modify time is replaced by the current time at export, so the insert
        // always has a timestamp. The {ts'...'} form is the JDBC timestamp escape.
        Date createtime = obj.getDate("createtime") == null ? new Date() : obj.getDate("createtime");
        sb
                .append("{ts")
                .append("'")
                .append(df.format(createtime))
                .append("'")
                .append("} , ");
        Date modifyTime = obj.getDate("modifytime") == null ? new Date() : obj.getDate("modifytime");
        sb
                .append("{ts")
                .append("'")
                .append(df.format(modifyTime))
                .append("'")
                .append("} , ");
        sb.append("'").append(quoteSqlText(obj.get("enable"))).append("'")
                .append(" , ");
        sb.append("'C'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.get("creator"))).append("'");
        sb
                .append(" );")
                .append("\r\n");
        sb.append("DELETE FROM t_bas_resourcecategory_l WHERE fid =");
        sb.append(obj.get("id")).append(SQL_STATEMENT_END);
        sb.append("INSERT INTO t_bas_resourcecategory_l (FPKID, FID, FLOCALEID, FNAME, FFULLNAME)");
        sb.append(VALUES_CLAUSE);
        sb.append(" (");
        // The locale row gets a freshly generated string primary key on every export. It is always
        // tagged zh_CN, and the category name fills both FNAME and FFULLNAME.
        sb.append("'").append(DBServiceHelper.genStringId()).append("'")
                .append(",");
        sb.append(obj.get("id"))
                .append(",");
        sb.append("'zh_CN'").append(",");
        sb.append("'").append(quoteSqlText(obj.get("name"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.get("name"))).append("'");
        sb
                .append(" );")
                .append("\r\n");
        return sb.toString();

    }

    /**
     * Builds the picture-table and locale-table statements for one picture. The main delete is
     * keyed by FURL0, so a picture with the same full URL but a different id is also replaced. The
     * locale delete is keyed by the picture's id.
     */
    private String genResSql(DynamicObject obj) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder();

        sb.append("DELETE FROM t_bas_pictureresource WHERE FURL0 =");
        sb.append("'").append(quoteSqlText(obj.getString("furl0"))).append("'")
                .append(SQL_STATEMENT_END);
        sb.append("INSERT INTO t_bas_pictureresource (FID, FISV,FNUMBER,FURL0, FTYPE, FFORMAT, FPATH, FCREATEDATE, fcategoryid, frtlimageshowtype)");
        sb.append(VALUES_CLAUSE);
        sb.append(" (");
        sb.append(obj.getPkValue()).append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("isv"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("fnumber"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("furl0"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("ftype"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("FFORMAT"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getString("FPATH"))).append("'")
                .append(" , ");
        // The create date is formatted as yyyy-MM-dd HH:mm:ss inside the JDBC {ts'...'} escape.
        sb
                .append("{ts")
                .append("'")
                .append(df.format(obj.getDate("fcreatedate")))
                .append("'")
                .append("} , ");
        // 没有指定分类时使用 0 作为分类
        Object pkValue = 0;
        // categoryid holds a referenced object, so its primary key is written. With no category
        // the value stays 0.
        if (obj.get("categoryid") != null) {
            pkValue = ((DynamicObject) obj.get("categoryid")).getPkValue();
        }
        sb.append(pkValue)
                .append(" , ");
        // 未填写时写入一个空格
        String rtlimageshowtype = obj.getString("rtlimageshowtype");
        sb.append("'").append(StringUtils.isEmpty(rtlimageshowtype) ? " " : quoteSqlText(rtlimageshowtype)).append("'");
        sb
                .append(" );")
                .append("\r\n");
        sb.append("DELETE FROM t_bas_pictureresource_l WHERE fid =");
        sb.append(obj.getPkValue()).append(SQL_STATEMENT_END);
        sb.append("INSERT INTO t_bas_pictureresource_l (FPKID, FID, FLOCALEID, FDESCRIPTION, FNAME)");
        sb.append(VALUES_CLAUSE);
        sb.append(" (");
        // The locale row gets a new generated key and is tagged zh_CN. The localized fname fills
        // both FDESCRIPTION and FNAME.
        sb.append("'").append(DBServiceHelper.genStringId()).append("'")
                .append(",");
        sb.append(obj.getPkValue())
                .append(",");
        sb.append("'zh_CN'").append(",");
        sb.append("'").append(quoteSqlText(obj.getLocaleString("fname"))).append("'")
                .append(" , ");
        sb.append("'").append(quoteSqlText(obj.getLocaleString("fname"))).append("'");
        sb
                .append(" );")
                .append("\r\n");
        return sb.toString();

    }

    /**
     * Doubles each single quote so the value stays inside its quoted SQL literal. For example,
     * O'Neil becomes O''Neil.
     */
    private static String quoteSqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private void exportSql(byte[] sql) {
        // The script is cached as a temp file under a fixed file name, and the returned URL is
        // opened to start the download. The notice that follows is localized text.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_X.X.X_bos_image.sql", sql, 5000);
        getView().openUrl(url);
        getView().showSuccessNotification(ResManager.loadKDString("导出成功，默认导出路径为C:\\Users\\用户名\\Downloads。",
                "PictureResourceListPlugin_1", BOS_DESIGNER_PLUGIN),
                5000);
    }

    /**
     * Deletes a file, or a directory tree depth-first. Plain files and subdirectories are removed
     * before the directory itself, because File.delete only removes an empty directory.
     */
    public static void deleteKd(File file) {
        if (!file.isDirectory()) {
            file.delete();
        }
        else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                File delfile = fileList[i];
                if (!delfile.isDirectory()) {
                    delfile.delete();
                }
                else if (delfile.isDirectory()) {
                    PictureResourceListPlugin.deleteKd(fileList[i]);
                }
            }
            file.delete();
        }
    }

}
