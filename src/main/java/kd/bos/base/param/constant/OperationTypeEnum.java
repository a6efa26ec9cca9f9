package kd.bos.base.param.constant;

/**
 * 灰度应用的操作类型
 */
public enum OperationTypeEnum {
    /** 新增保存 */
    SAVE,
    /** 修改 */
    UPDATE,
    /** 删除 */
    DELETE,
    /** 启用 */
    ENABLE,
    /** 禁用 */
    DISABLE
}
