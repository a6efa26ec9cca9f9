// Stand-in for the host platform: a text field of an entity's metadata, with its length limits.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {

    private final int maxLength;
    private final int minLength;

    public TextField(String id, int maxLength, int minLength) {
        super(id);
        this.maxLength = maxLength;
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }
}
