// Stand-in for the host platform: the type of a DynamicObject, with its properties and table.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The properties as DynamicProperty (addProperty adds no other kind), for the stand-in's own walks. */
    @SuppressWarnings("unchecked")
    public List<DynamicProperty> getDynamicProperties() {
        return (List<DynamicProperty>) (List<?>) properties;
    }

    /** The reference whose key a name "ref_id" reads, or null. */
    public BasedataProp getKeyReference(String name) {
        DynamicProperty p = name.endsWith("_id") ? getProperty(name.substring(0, name.length() - 3)) : null;
        return p instanceof BasedataProp ? (BasedataProp) p : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
