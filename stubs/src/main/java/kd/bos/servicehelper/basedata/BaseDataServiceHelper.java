// Stand-in for the host platform: base-data settings of an entity, read from its metadata file.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static boolean isEnableNameVersion(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type instanceof BasedataEntityType && ((BasedataEntityType) type).isEnableNameVersion();
    }

    /** Whether the entity is shared between organisations under a control strategy ("baseDataCtrl"). */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type != null && type.getMeta().getJson().getBooleanValue("baseDataCtrl");
    }

    public static String getMasterIdPropName(String entityNumber) {
        return "masterid";
    }
}
