// Stand-in for the host platform: a multi-select reference, kept in its own table (fpkid, fid, fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends CollectionProp {

    private final String refEntity;

    public MulBasedataProp(String name, String refEntity, String table) {
        super(name, "mulbasedata", itemType(name, refEntity, table));
        this.refEntity = refEntity;
    }

    private static DynamicObjectType itemType(String name, String refEntity, String table) {
        DynamicObjectType itemType = new DynamicObjectType(name);
        itemType.setAlias(table);
        LongProp pk = new LongProp("pkid", "fpkid");
        itemType.addProperty(pk);
        itemType.setPrimaryKey(pk);
        itemType.addProperty(new BasedataProp("fbasedataid", refEntity, "fbasedataid"));
        return itemType;
    }

    public String getBaseEntityId() {
        return refEntity;
    }
}
