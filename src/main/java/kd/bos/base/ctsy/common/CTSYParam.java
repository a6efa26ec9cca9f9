/*
 * Holds the string keys shared by the CTSY form plugins: entity form IDs handed to the data
 * service helpers, a resource project name for localized messages, and a model field key.
 */
package kd.bos.base.ctsy.common;

/**
 * @Description: CTSP模块的一些参数描述
 */
public class CTSYParam {
	private CTSYParam() {
	}

	/**
	 * Passed as the project argument of every ResManager.loadKDString call in these plugins.
	 */
	public static final String SYSTEM_TYPE = "bos-base-formplugin";

	//CTSYP数据中心租户标识
	public static final String CTSY_TENANT = "ctsy_tenant";

	//CTSYP 数据分发的方案
	public static final String CTSY_DISTRIBUT_SCHEME = "ctsy_distribut_scheme";

	//数据中心触发器的执行的触发器
	public static final String CTSY_DIST_TRIGGER = "ctsy_dist_trigger";

	//数据集成模块集成方案的标识
	public static final String ISC_DATA_COPY = "isc_data_copy";

	//数据集成模块集成方案触发器的标识
	public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

	//数据集成模块源端表的标识
	public static final String ISC_DATA_SOURCE = "isc_data_source";

	//数据集成模块数据库链接的标识
	public static final String ISC_DATABASE_LINK = "isc_database_link";

	//ctsy组织租户关系的标识
	public static final String CTSY_TENANT_ORG_RELATION = "ctsy_tenantorgrelation";

	public static final String GROUP = "group";

}
