package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 基础资料编辑界面插件基类
 */
public class AbstractBasePlugIn extends AbstractFormPlugin {
}
