/*
 * Checks tenant lookup and distribution-scheme queries, first on the master's account and then
 * after onAccount switches the request to account 2000, where the answers must match. fixture
 * links one business unit to tenant T2 and saves one scheme whose group is bos_user and whose
 * target is T2. The HTTP test posts JSON to the kapi ctsy routes with an access token obtained for
 * the master. It checks the answered links and the error codes and messages for missing or
 * mistyped parameters.
 */
package kd.bos.base.ctsy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.ctsy.utils.CtsyUtils;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/** Job E9: the open API and the tenant service, on the master and forwarded to it from another instance. */
class CtsyBaseApiTest extends CtsySupport {

    /**
     * These hold the master and T2 tenant rows and the business unit's pk, and they are rebuilt
     * before each test.
     */
    private DynamicObject master;
    private DynamicObject tenant;
    private Long org;

    @BeforeEach
    void fixture() {
        // The master is created with account 1000 and T2 with account 2000 and type "1", which
        // assertTenant reads back.
        clear("bos_org", "ctsy_domain");
        master = tenant("M", "1000", "0");
        tenant = tenant("T2", "2000", "1");
        DynamicObject unit = save("bos_org", "number", "u1", "name", "业务单元一");
        org = (Long) unit.getPkValue();
        // Relation type "1" ties the unit to T2, so getCtsyTenant for the unit's id answers T2.
        save("ctsy_tenantorgrelation", "tenantid", tenant, "orgid", unit, "type", "1");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ctsy_distribut_scheme");
        scheme.set("number", "S1");
        scheme.set("group", save("ctsy_domain", "number", "bos_user", "basedataid", "bos_user"));
        // The scheme's tenant multi-select holds a single row for T2, so T2 has a scheme for
        // bos_user but none for bos_org.
        scheme.getDynamicObjectCollection("multenantid").addNew().set("fbasedataid", tenant);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    private static void assertTenant(CtsyTenant found) {
        // T2, created with account 2000, is expected to answer tenant id t2000, account 2000L and
        // type 1.
        assertEquals("t2000", found.getTenantId());
        assertEquals(Long.valueOf(2000L), found.getAccountId());
        assertEquals("1", found.getTenantType());
    }

    @Test
    void tenantsAndSchemesAnsweredOnTheMasterAndForwardedToItFromAnotherInstance() {
        assertTenant(CtsyBaseServiceHelper.getCtsyTenant(List.of(org)).get(org));
        Map<String, Boolean> schemes = CtsyBaseServiceHelper.hasDistributionScheme("t2000", List.of("bos_user", "bos_org"));
        // Each requested entity maps to whether the tenant has a scheme for it: true for bos_user
        // and false for bos_org.
        assertEquals(Map.of("bos_user", true, "bos_org", false), schemes);

        // After switching the request to account 2000, the same two calls must give equal answers.
        onAccount("2000");
        assertTenant(CtsyBaseServiceHelper.getCtsyTenant(List.of(org)).get(org));
        assertEquals(schemes, CtsyBaseServiceHelper.hasDistributionScheme("t2000", List.of("bos_user", "bos_org")));
    }

    private JSONObject post(String route, Map<String, Object> paramMap) throws Exception {
        // The token is requested from the local server at port for the master tenant.
        String url = "http://127.0.0.1:" + port;
        String token = CtsyUtils.getAccessToken(url, master);
        // Parameters are wrapped under paramMap in the JSON body, and the token is passed as
        // accesstoken.
        return JSON.parseObject(HttpClientUtils.postjson(url + "/kapi/v2/ctsy/" + route, Collections.singletonMap("accesstoken", token),
                JSON.toJSONString(Collections.singletonMap("paramMap", paramMap))));
    }

    @Test
    void linkRouteAnswersTheTenantsLinksAndRoutesRefuseBadInput() throws Exception {
        JSONObject answer = post("getISCDataBaseLink", Map.of("tenantId", "t2000", "accountId", "2000"));
        // errorCode "0" marks a successful answer.
        assertEquals("0", answer.getString("errorCode"));
        Set<String> numbers = answer.getJSONArray("data").stream().map(l -> ((JSONObject) l).getString("number")).collect(Collectors.toSet());
        // T2 with account 2000 is expected to have exactly two links, numbered T2_2000 and
        // API_T2_2000.
        assertEquals(Set.of("API_T2_2000", "T2_2000"), numbers);
        assertEquals(SECRET, answer.getJSONArray("data").getJSONObject(0).getString("appSecretNew"));

        // A missing accountId gives errorCode 400 and a message naming it, and orgIds given as a
        // string instead of a list is refused with its own message.
        answer = post("getISCDataBaseLink", Map.of("tenantId", "t2000"));
        assertEquals("400", answer.getString("errorCode"));
        assertEquals("accountId is null.", answer.getString("message"));
        assertEquals("orgIds isn't List.", post("getCtsyTenant", Map.of("orgIds", "1")).getString("message"));
    }
}
