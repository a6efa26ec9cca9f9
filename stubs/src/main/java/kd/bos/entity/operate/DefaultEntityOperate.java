// Stand-in for the host platform: an entity operation invoked from a form or list.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {

    public DefaultEntityOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
