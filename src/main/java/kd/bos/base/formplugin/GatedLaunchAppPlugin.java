/*
 * Edits a gated-release strategy for one product, driven by a map from product number to app id to
 * version that initialize loads into a static field. A new record offers only products that have
 * no saved strategy yet and preselects the first. A loaded record lists all products but locks the
 * dropdown, and beforeBindData shows the saved "displayprod" as the only item. Choosing a product
 * fills "version" and "appids" from the map, and saving copies the chosen product into
 * "displayprod".
 */
package kd.bos.base.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.param.utils.GatedLaunchUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 灰度发布[功能名称:灰度发布 灰度应用]-插件
 */
public class GatedLaunchAppPlugin extends AbstractBasePlugIn {


    private static final String KEY_APP = "app";

    /**
     * 下拉 产品
     */
    private static final String COMBO_PROD = "prodnum";

    private static Log log = LogFactory.getLog(GatedLaunchAppPlugin.class);

    /**
     * Static, so each initialize call replaces the map for every form using this class; the other
     * methods read it and expect initialize to have run first.
     */
    private static Map<String, Map<String, String>> appGroupMap;

    //region override

    public void initialize() {
        // Never null, since parseGrayAppGroup falls back to an empty map.
        appGroupMap = parseGrayAppGroup();
    }

    /**
     * 创建单据后设置下拉框，排除已存在策略的产品，并默认选中第一个
     *
     * @param e eventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit comboEdit = this.getControl(COMBO_PROD);
        // Passing true drops products that GatedLaunchUtils.listProdNum reports as already having
        // a strategy.
        List<ComboItem> items = buildComboItems(true);
        comboEdit.setComboItems(items);

        if (!items.isEmpty()) {
            ComboItem comboItem = items.get(0);
            String initProdNum = comboItem.getValue();
            getModel().setValue(COMBO_PROD, initProdNum);
            setAppGroupView(initProdNum);
        }
    }

    /**
     * 加载数据后填入所有可选的节点，并禁用产品下拉框
     *
     * @param e eventObject
     */
    @Override
    public void afterLoadData(EventObject e) {
        ComboEdit comboEdit = this.getControl(COMBO_PROD);
        List<ComboItem> items = buildComboItems();// 所有可选的节点
        comboEdit.setComboItems(items);

        getView().setEnable(false, COMBO_PROD);
    }

    /**
     * 绑定数据前将保存的显示值填入产品下拉框
     *
     * @param e eventObject
     */
    @Override
    public void beforeBindData(EventObject e) {
        String displayProd = (String) getModel().getValue("displayprod");
        if (StringUtils.isNotEmpty(displayProd)) {
            ComboEdit comboEdit = this.getControl(COMBO_PROD);
            List<ComboItem> items = new ArrayList<>();// 只填入一个所选的，才能正常显示
            items.add(new ComboItem(new LocaleString(displayProd), displayProd));
            comboEdit.setComboItems(items);

            // Wrapped in beginInit/endInit and followed by setDataChanged(false), so restoring the
            // saved value leaves the form marked unchanged.
            getModel().beginInit();
            getModel().setValue(COMBO_PROD, displayProd);
            getModel().endInit();
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (COMBO_PROD.equals(name)) {
            // Only the first change-set entry is read; its new value is the product number string.
            String prodNum = (String) e.getChangeSet()[0].getNewValue();
            setAppGroupView(prodNum);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        // Only the "save" operation copies the product into "displayprod"; other operations leave
        // it alone.
        if (source.getOperateKey().equals("save")) {
            // 将所选产品保存为显示值
            String value = (String) getModel().getValue(COMBO_PROD);
            getModel().setValue("displayprod", value);
        }
    }
    //endregion

    private List<ComboItem> buildComboItems() {
        return buildComboItems(false);
    }

    private List<ComboItem> buildComboItems(boolean excludeExistStrategy) {
        if (excludeExistStrategy) {
            List<String> existProd = GatedLaunchUtils.listProdNum();
            // Item order follows the key order of the shared map.
            return appGroupMap.keySet().stream()
                    .filter(k -> !existProd.contains(k))
                    .map(k -> new ComboItem(new LocaleString(k), k))
                    .collect(Collectors.toList());
        }
        return appGroupMap.keySet().stream()
                .map(k -> new ComboItem(new LocaleString(k), k))
                .collect(Collectors.toList());
    }

    /**
     * 根据产品设置版本和应用，版本取该产品第一个应用的版本
     *
     * @param prodNum 产品
     */
    private void setAppGroupView(String prodNum) {
        getModel().beginInit();
        Map<String, String> map = appGroupMap.getOrDefault(prodNum, Collections.emptyMap());
        // The version comes from the first app in map order, or is empty if the product has no
        // apps or none is chosen. For example, {"a1":"2.0","a2":"2.0"} gives version "2.0" and
        // appids "a1,a2".
        String version = map.values().stream().findFirst().orElseGet(StringUtils::getEmpty);
        // An empty map also gives an empty "appids" string.
        String appIds = String.join(",", map.keySet());
        getModel().setValue("version", version);
        getModel().setValue("appids", appIds);
        getModel().endInit();

        // Refreshes the view once after the batch of model changes made during init.
        getView().updateView();
    }

    /**
     * 获取灰度应用分组grayAppGroup
     *
     * @return Map<String, Map<String, String>>
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, String>> parseGrayAppGroup() {
        // Defaults to the empty map. Any exception, including a ClassCastException when the value
        // is not a map, is logged as a warning and keeps this default, so the dropdown simply
        // shows no products.
        Map<String, Map<String, String>> res = Collections.EMPTY_MAP;
        try {
            Object grayAppGroup = GatedLaunchUtils.getGrayAppGroup();
            if (grayAppGroup != null) {
                res = (Map<String, Map<String, String>>) grayAppGroup;
            }
        } catch (Exception e) {
            log.warn("get grayAppGroup error ", e);
        }
        return res;
    }
}
