// Stand-in for the platform's selected list rows: their primary keys.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<Object> {
    public Object[] getPrimaryKeyValues() {
        return toArray();
    }
}
