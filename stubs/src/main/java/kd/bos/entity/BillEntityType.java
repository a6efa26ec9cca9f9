// Stand-in for the host platform: the type of a bill entity (bill number property).
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class BillEntityType extends MainEntityType {

    public BillEntityType(FormMeta meta) {
        super(meta);
    }

    public String getBillNo() {
        return getMeta().getJson().getString("billNo") == null ? "billno" : getMeta().getJson().getString("billNo");
    }
}
