// Stand-in for the host platform: JSON text of an object, through fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o);
    }
}
