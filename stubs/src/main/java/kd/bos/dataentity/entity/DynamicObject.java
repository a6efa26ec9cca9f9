// Stand-in for the host platform: a data entity whose properties are given by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CollectionProp;
import kd.bos.host.Orm;

public class DynamicObject extends DataEntityBase {

    /** A reference that is only known by its primary key until it is read. */
    static final class Ref {
        final Object pk;

        Ref(Object pk) {
            this.pk = pk;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p instanceof CollectionProp) {
                values.put(p.getName(), new DynamicObjectCollection(((CollectionProp) p).getItemType()));
            } else {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk.getName());
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    /** Reads a property; a dotted path walks references, and "ref_id" gives a reference's key. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            BasedataProp reference = type.getKeyReference(name);
            if (reference != null) {
                Object v = values.get(reference.getName());
                return v instanceof Ref ? ((Ref) v).pk : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : null;
            }
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        Object v = values.get(p.getName());
        if (v instanceof Ref) {
            v = Orm.loadReference(((BasedataProp) p).getBaseEntityId(), ((Ref) v).pk);
            values.put(p.getName(), v);
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            BasedataProp reference = type.getKeyReference(name);
            if (reference != null) {
                set(reference.getName(), value);
                return;
            }
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            Object pk = ((BasedataProp) p).toKey(value);
            values.put(p.getName(), pk == null ? null : new Ref(pk));
            return;
        }
        if (p instanceof CollectionProp && !(value instanceof DynamicObjectCollection)) {
            throw new IllegalArgumentException(name + " takes a DynamicObjectCollection");
        }
        values.put(p.getName(), p.convert(value));
    }

    /** A property's value; a reference's key without reading the referenced row. */
    private Object valueOrKey(String name) {
        Object v = values.get(name);
        return v instanceof Ref ? ((Ref) v).pk : get(name);
    }

    public String getString(String name) {
        Object v = valueOrKey(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = valueOrKey(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : v.toString());
        values.put(type.getProperty(name).getName(), ls);
        return ls;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
