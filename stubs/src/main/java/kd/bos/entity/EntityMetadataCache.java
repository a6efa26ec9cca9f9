// Stand-in for the host platform: entity types by entity id, built from the metadata files.
package kd.bos.entity;

import kd.bos.host.MetaRepo;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The entity type, or null when no metadata names it. */
    public static MainEntityType getDataEntityType(String entityId) {
        return MetaRepo.entityType(entityId);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return MetaRepo.entityType(id);
    }
}
