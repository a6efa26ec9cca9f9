// Stand-in for the host platform: an operation that persists nothing; its plug-ins do the work.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;

public class Donothing extends DefaultEntityOperate {

    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, "donothing", option);
    }
}
