// Stand-in for the platform's data model: the form's values; a change fires propertyChanged on the plug-in.
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IDataModel {
    private final AbstractFormPlugin plugin;
    private final DynamicObject data;

    public IDataModel(AbstractFormPlugin plugin, DynamicObject data) {
        this.plugin = plugin;
        this.data = data;
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public void setValue(String key, Object value) {
        Object oldValue = data.get(key);
        data.set(key, value);
        if (!Objects.equals(oldValue, value)) {
            plugin.propertyChanged(new PropertyChangedArgs(key, oldValue, value));
        }
    }
}
