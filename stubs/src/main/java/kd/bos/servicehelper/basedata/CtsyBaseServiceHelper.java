// Stand-in for the host platform: calls the tenant service, whose implementation is found through
// java.util.ServiceLoader (META-INF/services/kd.bos.ctsy.api.ICtsyBaseService).
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyBaseService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.exception.KDException;

public class CtsyBaseServiceHelper {

    private CtsyBaseServiceHelper() {
    }

    private static ICtsyBaseService service() {
        for (ICtsyBaseService service : ServiceLoader.load(ICtsyBaseService.class)) {
            return service;
        }
        throw new KDException("No implementation of " + ICtsyBaseService.class.getName());
    }

    public static Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds) {
        return service().getCtsyTenant(orgIds);
    }

    public static Map<String, Boolean> hasDistributionScheme(String tenantId, List<String> entityIds) {
        return service().hasDistributionScheme(tenantId, entityIds);
    }

    public static List<ISCDataBaseLink> getISCDataBaseLink(String tenantId, String accountId) {
        return service().getISCDataBaseLink(tenantId, accountId);
    }
}
