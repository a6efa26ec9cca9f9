/*
 * Exposes three POST web API endpoints that check a loosely typed request map, turn its values
 * into ids or strings, and pass them to CtsyBaseServiceHelper, wrapping the returned data in a
 * success result. Each method checks the map in a fixed order (empty map first, then each required
 * key) and returns a fail result with code "400" on the first problem it finds. List parameters
 * are turned into text and parsed back as JSON before conversion. The only fields are constant key
 * names and the error code, so calls share no state.
 */
package kd.bos.base.ctsy.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.ctsy.api.ISCDataBaseLink;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.CtsyBaseServiceHelper;

@ApiController(value = "CtsyBaseAPI", desc = "MLang_bos-base-formplugin_AssignWebAPI_0")
public class CtsyBaseAPI implements IBillWebApiPlugin {


    private static final String ORG_IDS = "orgIds";
    private static final String PARAM_ERROR_CODE = "400";
    private static final String TENANT_ID = "tenantId";
    private static final String ENTITYID_IDS = "entityIds";
    private static final String ACCOUNT_ID = "accountId";


    @ApiPostMapping(value = "/getCtsyTenant", desc = "MLang_bos-base-formplugin_AssignWebAPI_0")
    public CustomApiResult<Map<Long, CtsyTenant>> getCtsyTenant(
            @ApiParam(value = "key is "+ ORG_IDS +" ", required = true) Map<String,Object> paramMap){

        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get(ORG_IDS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, ORG_IDS + " is null.");
        }
        if(!(paramMap.get(ORG_IDS) instanceof List)){
            return CustomApiResult.fail(PARAM_ERROR_CODE, ORG_IDS + " isn't List.");
        }

        // The list's toString text is parsed back as JSON, so for orgIds [101, 102] the text
        // "[101, 102]" gives two elements that become the Longs 101 and 102.
        List<Object> orgIdObjList = (List<Object>)SerializationUtils.fromJsonString(paramMap.get(ORG_IDS).toString(), List.class);
        // Null elements are dropped, and an element whose text is not a whole number makes
        // Long.valueOf throw rather than return a fail result.
        List<Long> orgIdList = orgIdObjList.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .map(Long::valueOf)
                .collect(Collectors.toList());

        // If every element was null, an empty list is still passed to the helper.
        Map<Long, CtsyTenant> tenantMap = CtsyBaseServiceHelper.getCtsyTenant(orgIdList);
        return CustomApiResult.success(tenantMap);
    }


    @ApiPostMapping(value = "/getDistributionScheme", desc = "MLang_bos-base-formplugin_AssignWebAPI_1")
    public CustomApiResult<Map<String,Boolean>> getDistributionScheme(
            @ApiParam(value = "key is "+ TENANT_ID +" and entityIdList ", required = true) Map<String,Object> paramMap){

        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get(TENANT_ID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, TENANT_ID + " is null.");
        }
        // entityIds has no separate null check: a missing key fails this instanceof test and
        // reports "isn't List." instead.
        if(!(paramMap.get(ENTITYID_IDS) instanceof List)){
            return CustomApiResult.fail(PARAM_ERROR_CODE, ENTITYID_IDS + " isn't List.");
        }

        String tenantId = paramMap.get(TENANT_ID).toString();
        List<Object> entityIdObjList = (List<Object>)SerializationUtils.fromJsonString(paramMap.get(ENTITYID_IDS).toString(), List.class);
        // Nulls are dropped and the rest are kept as their text, with no numeric conversion.
        List<String> entityIds = entityIdObjList.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());

        Map<String, Boolean> resultMap = CtsyBaseServiceHelper.hasDistributionScheme(tenantId, entityIds);

        return CustomApiResult.success(resultMap);
    }


    @ApiPostMapping(value = "/getISCDataBaseLink", desc = "MLang_bos-base-formplugin_AssignWebAPI_2")
    public CustomApiResult<List<ISCDataBaseLink>> getISCDataBaseLink(
            @ApiParam(value = "key is "+ TENANT_ID +" and "+ ACCOUNT_ID +" ", required = true) Map<String,Object> paramMap){

        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get(TENANT_ID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, TENANT_ID + " is null.");
        }
        if (null == paramMap.get(ACCOUNT_ID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, ACCOUNT_ID + " is null.");
        }
        // Both values go through toString, so numbers as well as strings are accepted.
        String tenantId = paramMap.get(TENANT_ID).toString();
        String accountId = paramMap.get(ACCOUNT_ID).toString();

        List<ISCDataBaseLink> result = CtsyBaseServiceHelper.getISCDataBaseLink(tenantId, accountId);

        return CustomApiResult.success(result);
    }



}
