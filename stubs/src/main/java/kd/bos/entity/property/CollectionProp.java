// Stand-in for the host platform: a property whose value is a collection of rows of their own type, kept in their
// own table (an entry, a multi-select reference).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class CollectionProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    protected CollectionProp(String name, String fieldType, DynamicObjectType itemType) {
        super(name, fieldType, itemType.getAlias());
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
