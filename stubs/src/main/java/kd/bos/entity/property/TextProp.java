// Stand-in for the host platform: a text, multi-language text or combo property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name, String fieldType, String alias) {
        super(name, fieldType, alias);
    }
}
