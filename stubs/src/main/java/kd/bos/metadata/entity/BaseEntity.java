// Stand-in for the host platform: the main element of a base-data entity's metadata (number and name fields).
package kd.bos.metadata.entity;

public class BaseEntity {

    private final String numberFieldId;
    private final String nameFieldId;

    public BaseEntity(String numberFieldId, String nameFieldId) {
        this.numberFieldId = numberFieldId;
        this.nameFieldId = nameFieldId;
    }

    public String getNumberFieldId() {
        return numberFieldId;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }
}
