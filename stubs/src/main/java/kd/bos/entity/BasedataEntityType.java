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
}
