// Stand-in for the host platform: a filter on an entity's properties ("a.b" walks references, entries and
// multi-select references); the stand-in's ORM turns it into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Adds a condition to this filter (in place) and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** The whole condition, with each single comparison written by the given function. */
    public String toSql(Function<QFilter, String> comparison) {
        String sql = comparison.apply(this);
        for (QFilter nest : nests) {
            sql = "(" + sql + " and " + nest.toSql(comparison) + ")";
        }
        return sql;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        List<Object> list = new ArrayList<>();
        for (QFilter nest : nests) {
            list.add(new Object[]{"and", nest.toJson()});
        }
        json.put("nests", list);
        return json;
    }

    @Override
    public String toString() {
        return toSql(f -> f.property + " " + f.cp + " " + f.value);
    }
}
