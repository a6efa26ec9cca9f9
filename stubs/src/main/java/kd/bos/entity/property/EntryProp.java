// Stand-in for the host platform: an entry (rows in their own table with fentryid, fid, fseq).
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends CollectionProp {

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry", itemType);
    }
}
