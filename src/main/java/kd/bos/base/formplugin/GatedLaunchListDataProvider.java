package kd.bos.base.formplugin;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 灰度用户列表数据提供者
 */
public class GatedLaunchListDataProvider extends ListDataProvider {
}
