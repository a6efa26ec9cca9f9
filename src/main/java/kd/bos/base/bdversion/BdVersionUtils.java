/*
 * Holds the names shared by the rename flow: the rename form id, custom-parameter keys, the
 * name$version entry's field keys and status codes. It also provides static helpers. These resolve
 * an entity's number and name field ids from its metadata with fallbacks, build the dates bounding
 * a name version's validity, detect a change in a multilingual name, and read the base-data id
 * passed to a form. The default start and end dates are parsed on first use and kept in static
 * fields.
 */
package kd.bos.base.bdversion;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.org.utils.Utils;
import kd.bos.service.KDDateFormatUtils;

/**
 * @Title 基础资料名称版本表constraint
 */
public class BdVersionUtils {

    /**页面：动态表单-改名*/
    public static final String BOS_BDRENAME = "bos_bdrename";

    /**按钮：动态表单-保存*/
    public static final String BT_SAVE = "btnok";

    /**当前操作*/
    public static final String MUTEX_OPERATE_KEY = "modify";

    /**按鈕：保存*/
    public static final String SAVE_OPERATE_KEY = "baseDataSaveOperateKey";

    /**锁定名称历史字段*/
    public static final String LOCK_NAME_HISTORY_FIELD = "lockNameHistoryField";

    /**改名窗口参数:基础资料id*/
    public static final String BASE_DATA_ID = "basedataid";

    /**改名窗口参数:基础资料实体id*/
    public static final String BASE_DATA_ENTITY_ID = "basedataentityid";

    /**名称版本参数*/
    public static final String NAME_VERSION_PARAMETERS = "nameVersionParameters";

    /**
     * Key of the operate option variable that the list plugin copies into the rename form's custom
     * parameter of the same name.
     */
    public static final String NAME_VERSION_CUSTOM_OPTION_VARIABLES = "nameVersionCustomOptionVariables";

    /**改名窗口字段：旧名称*/
    public static final String OLD_NAME = "oldname";

    /**改名窗口字段：旧生效日期*/
    public static final String OLD_START_DATE = "oldstartdate";

    /**分录实体：名称版本表*/
    public static final String ENTRY_ENTITY = "name$version";

    /**字段：名称*/
    public static final String NAME = "name$version$name";

    /**字段：开始时间*/
    public static final String START_DATE = "name$version$startdate";

    /**字段：截止时间*/
    public static final String END_DATE = "name$version$enddate";

    /**字段：最新*/
    public static final String ENABLE = "name$version$enable";

    /**字段：创建人*/
    public static final String CREATOR = "name$version$creator";
    /**
     * Audit fields of the name$version entry, paired with CREATOR above.
     */
    public static final String CREATE_TIME = "name$version$createtime";
    public static final String MODIFIER = "name$version$modifier";
    public static final String MODIFY_TIME = "name$version$modifytime";

    /**状态：启用*/
    public static final String STATUS_ENABLE = "1";

    /**状态：停用*/
    public static final String STATUS_DISABLE = "0";

    /**最小有效日期*/
    private static Date defaultStartDate = null;

    /**最大有效日期*/
    private static Date defaultEndDate = null;

    /**
     * Holds statics only, so it is never instantiated.
     */
    private BdVersionUtils() {}

    /**
     * 获取编码字段标识
     * @param dataEntity
     */
    public static String getNumberFieldId(DynamicObject dataEntity) {
        if(dataEntity == null) {return "";}
        String numberFieldId = null;
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        // BasedataEntityType is tried first, then BaseEntity. A blank or unresolved number
        // property falls back to "number".
        if(dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            numberFieldId = basedataEntityType.getNumberProperty();
        }
        else if(dataEntityType instanceof BaseEntity) {
            BaseEntity baseEntity = (BaseEntity) dataEntity.getDataEntityType();
            numberFieldId = baseEntity.getNumberFieldId();
        }

        if(StringUtils.isBlank(numberFieldId)) {numberFieldId = "number";}
        // Existence is checked against the object's dynamic type. If the resolved field is absent
        // there, the result is "" rather than the fallback name.
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        return properties.containsKey(numberFieldId)?numberFieldId:"";
    }

    /**
     * 获取名称字段标识
     * @param dataEntity
     */
    public static String getNameFieldId(DynamicObject dataEntity) {
        if(dataEntity == null) {return "";}
        return getDataEntityTypeNameFieldId(dataEntity.getDataEntityType());
    }

    /**
     * 获取名称字段标识
     * @param dataEntityType
     */
    public static String getDataEntityTypeNameFieldId(IDataEntityType dataEntityType) {
        if(dataEntityType == null) {return "";}
        String nameFieldId = null;
        if(dataEntityType instanceof BasedataEntityType) {
            nameFieldId = ((BasedataEntityType) dataEntityType).getNameProperty();
        }
        else if(dataEntityType instanceof BaseEntity) {
            nameFieldId = ((BaseEntity) dataEntityType).getNameFieldId();
        }

        // Same fallback as getNumberFieldId, but the property check uses the entity type's
        // properties. The result is "" when even "name" is absent.
        if(StringUtils.isBlank(nameFieldId)) {nameFieldId = "name";}
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        return properties.containsKey(nameFieldId)?nameFieldId:"";
    }

    /**
     * 获取当前日期（时分秒置为0）
     * @return Date 当前日期
     */
    public static Date getToday() {
        Date today;
        DateFormat dateFormat = KDDateFormatUtils.getDateFormat();
        try {
            // Formatting and then parsing through the date-only format drops the time, so 14:35 on
            // a day becomes 00:00 that day. Any failure returns the current instant with its time
            // kept.
            today = dateFormat.parse(dateFormat.format(new Date()));
        } catch (Exception e) {
            today = new Date();
        }
        return today;
    }

    /**
     * 获取最小日期：1900-01-01 00:00:00
     */
    public static Date getDefaultStartDate(){
        // On a parse failure this returns null and leaves the field null, so the next call tries
        // to parse again.
        if(defaultStartDate == null) {
            try {
                defaultStartDate =  KDDateFormatUtils.getDateTimeFormat().parse("1900-01-01 00:00:00");
            } catch (ParseException e){
                return null;
            }
        }
        return defaultStartDate;
    }

    /**
     * 获取最大日期：2999-12-31 23:59:59
     */
    public static Date getDefaultEndDate(){
        if(defaultEndDate == null) {
            try {
                defaultEndDate =  KDDateFormatUtils.getDateTimeFormat().parse("2999-12-31 23:59:59");
            } catch (ParseException e){
                // Unlike the start date, a parse failure falls back to Utils.getEndDate(), and
                // that value is cached.
                defaultEndDate = Utils.getEndDate();
            }
        }
        return defaultEndDate;
    }

    /**
     * 按指定天数获取有效期截止时间：
     * 返回date（截取日期部分）+ addDays天 + 23:59:59
     */
    public static Date getEndDate(Date date, int addDays) {
        if (date == null) return date;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The time is set to 23:59:59.000 before the days are added. For example, day D at 08:00
        // with addDays 2 gives day D+2 at 23:59:59; a negative addDays moves backwards.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, addDays);

        return cal.getTime();
    }

    /**
     * 名称是否变化
     * @param oldName 改名前的名称
     * @param newName 改名后的名称
     * @return true:有改变 false:无改变
     */
    public static boolean isNameChanged(ILocaleString oldName, ILocaleString newName) {
        // A null on either side counts as unchanged.
        if(oldName == null || newName == null) {return false;}

        Set<Map.Entry<String, String>> nameEntries = newName.entrySet();
        for (Map.Entry<String, String> nameEntry : nameEntries) {
            // Only languages present in newName with a non-blank value are compared, so clearing a
            // translation is not a change. For example, old {zh:A, en:B} against new {zh:A, en:""}
            // gives false, while new {zh:C} gives true.
            if (!StringUtils.isNotBlank(nameEntry.getValue())) {continue;}
            if(!nameEntry.getValue().equals(oldName.get(nameEntry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取页面参数中的“基础资料ID”
     * @param view
     * @return 页面参数中的“基础资料ID”
     */
    public static Object getBaseDataParameter(IFormView view) {
        Object baseDataId = view.getFormShowParameter().getCustomParam(BASE_DATA_ID);
        // An Integer id is widened to Long, so 42 becomes 42L. Any other type, including null, is
        // returned as it is.
        if(baseDataId instanceof Integer) {
            baseDataId = Long.valueOf(baseDataId.toString());
        }
        return baseDataId;
    }

}
