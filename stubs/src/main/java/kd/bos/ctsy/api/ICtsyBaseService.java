// Stand-in for the host platform: the tenant service interface that the project implements.
package kd.bos.ctsy.api;

import java.util.List;
import java.util.Map;

public interface ICtsyBaseService {

    CtsyTenant getCtsyTenant(Long orgId);

    Map<Long, CtsyTenant> getCtsyTenant(List<Long> orgIds);

    Map<String, Boolean> hasDistributionScheme(String tenantId, List<String> entityIds);

    List<ISCDataBaseLink> getISCDataBaseLink(String tenantId, String accountId);
}
