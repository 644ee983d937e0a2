// Stand-in for the platform's bill-file mapping writer: mapping rows live in the data store entity "bos_billfilemapping".
package kd.bos.attachment.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFileMappingWriter {
    public static void removeMappingRecord(String path, String type) {
        QFilter[] filters = {new QFilter("path", "=", path), new QFilter("type", "=", type)};
        for (Object pk : BusinessDataServiceHelper.loadFromCache("bos_billfilemapping", "id", filters).keySet()) {
            BusinessDataServiceHelper.delete("bos_billfilemapping", pk);
        }
    }
}
