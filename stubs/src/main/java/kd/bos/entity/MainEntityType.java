// Stand-in for the host platform: the type of an entity read from its metadata file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormMeta;

public class MainEntityType extends DynamicObjectType {

    private final FormMeta meta;

    public MainEntityType(FormMeta meta) {
        super(meta.getId());
        this.meta = meta;
        setAlias(meta.getTable());
    }

    /** The form or entity metadata that this type was built from. */
    public FormMeta getMeta() {
        return meta;
    }
}
