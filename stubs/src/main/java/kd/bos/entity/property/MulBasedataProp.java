// Stand-in for the host platform: a multi-select reference, kept in its own table (fpkid, fid, fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final String refEntity;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String refEntity, String table) {
        super(name, "mulbasedata", table);
        this.refEntity = refEntity;
        this.itemType = new DynamicObjectType(name);
        this.itemType.setAlias(table);
        LongProp pk = new LongProp("pkid", "fpkid");
        itemType.addProperty(pk);
        itemType.setPrimaryKey(pk);
        itemType.addProperty(new BasedataProp("fbasedataid", refEntity, "fbasedataid"));
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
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
