// Stand-in for the platform's multi-language value: one text per locale, read in the current request's locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class OrmLocaleValue extends HashMap<String, String> {
    public String getLocaleValue() {
        return get(RequestContext.get().getLang());
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
