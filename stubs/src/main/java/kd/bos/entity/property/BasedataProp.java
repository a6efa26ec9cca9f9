// Stand-in for the host platform: a reference to a row of another entity, kept by its primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    private final String refEntity;

    public BasedataProp(String name, String refEntity, String alias) {
        super(name, "basedata", alias);
        this.refEntity = refEntity;
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }

    private boolean textKey() {
        return !"long".equals(getComplexType().getPrimaryKey().getFieldType());
    }

    /** The key of a referenced row given as an object, a number or a text; null when empty. */
    public Object toKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        if (textKey()) {
            return value.toString();
        }
        long key = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        return key == 0L ? null : key;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object toColumnValue(Object value) {
        Object key = toKey(value);
        return key == null && !textKey() ? Long.valueOf(0L) : key;
    }

    @Override
    public String getColumnType() {
        return textKey() ? "varchar" : "bigint";
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
