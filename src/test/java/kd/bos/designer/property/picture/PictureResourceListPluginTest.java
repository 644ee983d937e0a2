package kd.bos.designer.property.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.common.io.ByteStreams;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PictureResourceListPluginTest {

    @Before
    public void store() {
        RequestContext.set(new RequestContext("tenant1", "account1", 1L, "O'Brien", "zh_CN"));
        DynamicObject category = PictureResourcePluginTest.row(8100L, "number", "isv_acme");
        category.set("name", "Acme's");
        category.set("longnumber", "isv_acme");
        BusinessDataServiceHelper.save("bos_resourcecategory", category);
        picture(8001L, "", 1000L, "O'Neil", category);
        picture(8002L, "isv_acme", 3000L, "b", null);
        picture(8003L, "isv_acme", 2000L, "c", null);
    }

    @After
    public void clear() {
        System.clearProperty("isv.id");
        for (long id = 8001L; id <= 8003L; id++) {
            BusinessDataServiceHelper.delete("ide_pictureresediter", id);
        }
    }

    private static void picture(long id, String isv, long created, String name, DynamicObject category) {
        OrmLocaleValue fname = new OrmLocaleValue();
        fname.put("zh_CN", name);
        DynamicObject picture = PictureResourcePluginTest.row(id, "fname", fname);
        picture.set("isv", isv);
        picture.set("furl0", "/images/" + name + ".png");
        picture.set("fcreatedate", new Date(created));
        picture.set("categoryid", category);
        BusinessDataServiceHelper.save("ide_pictureresediter", picture);
    }

    private static IListView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_pictureresediter");
        return IListView.openList(parameter, new PictureResourceListPlugin());
    }

    private static List<Object> ids(IListView view) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    public void theOwnIsvSeesRowsWithoutAnIsvAndAnotherIsvOnlyItsOwnNewestFirst() {
        List<Object> own = ids(open());
        assertTrue(own.contains(8001L));
        assertFalse(own.contains(8002L));
        System.setProperty("isv.id", "isv_acme");
        assertEquals(Arrays.asList(8002L, 8003L), ids(open()));
    }

    @Test
    public void batchImportOpensTheImportFormAndItsClosingRefreshesTheList() {
        IListView view = open();
        view.userClickItem("barbatchimport");
        FormShowParameter shown = view.getShownForm();
        assertEquals("ide_importresource", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        view.closeShownForm(null);
        assertEquals(1, view.getRefreshCount());
    }

    @Test
    public void generatingSqlWithoutASelectionShowsATip() {
        IListView view = open();
        view.userClickItem("bargensql");
        assertEquals("请选中一行再进行操作。", view.getTipNotifications().get(0));
        assertNull(view.getOpenedUrl());
    }

    @Test
    public void theSqlScriptDeletesThenInsertsEachPictureWithQuotesDoubled() throws Exception {
        IListView view = open();
        view.userSelectRows(8001L);
        view.userClickItem("bargensql");
        String sql = read(view);
        assertTrue(sql.startsWith("/*  creator：O'Brien\r\n"));
        int delete = sql.indexOf("DELETE FROM t_bas_pictureresource WHERE FURL0 ='/images/O''Neil.png';");
        assertTrue(delete > 0 && sql.indexOf("INSERT INTO t_bas_pictureresource (") > delete);
        assertTrue(sql.contains("} , 8100 , ' ' );\r\nDELETE FROM t_bas_pictureresource_l WHERE fid =8001;\r\n"));
        assertTrue(sql.contains(",8001,'zh_CN','O''Neil' , 'O''Neil' );"));
        assertFalse(sql.contains("t_bas_resourcecategory"));
        assertEquals(1, view.getSuccessNotifications().size());
    }

    @Test
    public void anotherIsvsScriptAlsoHoldsItsCategory() throws Exception {
        System.setProperty("isv.id", "isv_acme");
        IListView view = open();
        view.userSelectRows(8002L, 8003L);
        view.userClickItem("bargensql");
        String sql = read(view);
        assertTrue(sql.contains("DELETE FROM t_bas_resourcecategory WHERE flongnumber = 'isv_acme';\r\nINSERT INTO t_bas_resourcecategory("));
        assertTrue(sql.contains(",8100,'zh_CN','Acme''s' , 'Acme''s' );"));
        assertTrue(sql.indexOf("t_bas_resourcecategory_l") < sql.indexOf("WHERE FURL0 ='/images/b.png'"));
        assertTrue(sql.contains("WHERE FURL0 ='/images/c.png'"));
    }

    @Test
    public void deleteKdRemovesAFileOrAWholeTree() throws Exception {
        File root = Files.createTempDirectory("tree").toFile();
        File file = new File(root, "a/b/c.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        Files.write(new File(root, "d.txt").toPath(), new byte[]{1});
        PictureResourceListPlugin.deleteKd(file);
        assertFalse(file.exists());
        PictureResourceListPlugin.deleteKd(root);
        assertFalse(root.exists());
    }

    private static String read(IListView view) throws Exception {
        return new String(ByteStreams.toByteArray(new URL(view.getOpenedUrl()).openStream()));
    }
}
