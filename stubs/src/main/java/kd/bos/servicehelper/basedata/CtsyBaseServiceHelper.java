// Stand-in for the host platform: calls the tenant service, whose implementation is found through
// java.util.ServiceLoader (META-INF/services/kd.bos.ctsy.api.ICtsyBaseService).
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ICtsyBaseService;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.service.ServiceSvcFactory;

public class CtsyBaseServiceHelper {

    private CtsyBaseServiceHelper() {
    }

    private static ICtsyBaseService service() {
        return ServiceSvcFactory.getService(ICtsyBaseService.class);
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
