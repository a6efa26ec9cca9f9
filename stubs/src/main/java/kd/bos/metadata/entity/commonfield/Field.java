// Stand-in for the host platform: a field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class Field<T> {

    private final String id;

    public Field(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
