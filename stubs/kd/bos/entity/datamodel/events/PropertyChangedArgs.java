// Stand-in for the platform's property change event: the property's name and its old and new value.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
    private final Property property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(String name, Object oldValue, Object newValue) {
        this.property = new Property(name);
        this.changeSet = new ChangeData[]{new ChangeData(oldValue, newValue)};
    }

    public Property getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    public static class Property {
        private final String name;

        Property(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class ChangeData {
        private final Object oldValue;
        private final Object newValue;

        ChangeData(Object oldValue, Object newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
