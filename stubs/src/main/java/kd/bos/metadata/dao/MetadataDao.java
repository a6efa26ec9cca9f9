// Stand-in for the host platform: runtime metadata of an entity or form, read from its metadata file.
package kd.bos.metadata.dao;

import kd.bos.host.FormMeta;
import kd.bos.host.MetaRepo;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The entity or form metadata of that id, or null. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        FormMeta meta = MetaRepo.form(id);
        if (meta == null) {
            return null;
        }
        return category == MetaCategory.Entity ? new EntityMetadata(meta) : new FormMetadata(meta);
    }
}
