// Stand-in for the host platform: a long integer property, such as a primary key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, String alias) {
        super(name, "long", alias);
    }
}
