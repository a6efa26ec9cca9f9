// Stand-in for the host platform: the type of a base-data entity (number and name properties).
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(FormMeta meta) {
        super(meta);
    }

    public String getNumberProperty() {
        return getMeta().getJson().getString("numberProperty") == null ? "number" : getMeta().getJson().getString("numberProperty");
    }

    public String getNameProperty() {
        return getMeta().getJson().getString("nameProperty") == null ? "name" : getMeta().getJson().getString("nameProperty");
    }

    /** Whether the entity keeps a history of its names (entry name$version). */
    public boolean isEnableNameVersion() {
        return getMeta().getJson().getBooleanValue("enableNameVersion");
    }

    /** The property that holds the data status, or null. */
    public String getBillStatus() {
        return getMeta().getJson().getString("billStatus");
    }
}
