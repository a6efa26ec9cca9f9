// Stand-in for the host platform: collection helpers (those of kd.bos.util.CollectionUtils).
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {

    private CollectionUtils() {
    }
}
