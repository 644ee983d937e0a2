// Stand-in for the platform's query filter: "=" conditions joined by "or", tested against a row (null reads as "").
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        or(field, cp, value);
    }

    /**
     * Only "=" is accepted here, whereas the platform's QFilter also takes comparisons such as
     * "in" and "like".
     */
    public QFilter or(String field, String cp, Object value) {
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("only = is served: " + cp);
        }
        conditions.add(new Object[]{field, value});
        return this;
    }

    public boolean test(DynamicObject row) {
        for (Object[] condition : conditions) {
            Object actual = row.get((String) condition[0]);
            if (String.valueOf(actual == null ? "" : actual).equals(String.valueOf(condition[1] == null ? "" : condition[1]))) {
                return true;
            }
        }
        return false;
    }
}
