// Stand-in for the host platform: a property of a DynamicObjectType; it converts values to its field type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {

    private final String name;
    private final String fieldType;
    private final String alias;
    private LocaleString displayName;
    private boolean mustInput;
    private Object metaDefault;

    public DynamicProperty(String name, String fieldType, String alias) {
        this.name = name;
        this.fieldType = fieldType;
        this.alias = alias;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The metadata's field type: text, localetext, combo, integer, long, decimal, date, datetime, checkbox, … */
    public String getFieldType() {
        return fieldType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The default value that the metadata gives the field. */
    public void setMetaDefault(Object metaDefault) {
        this.metaDefault = metaDefault;
    }

    public Object getDefaultValue() {
        if (metaDefault != null) {
            return convert(metaDefault);
        }
        switch (fieldType) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "checkbox":
                return Boolean.FALSE;
            case "localetext":
                return new LocaleString();
            case "date":
            case "datetime":
            case "object":
                return null;
            default:
                return "";
        }
    }

    /** Turns a value given to set or setValue into this property's type. */
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null) {
            return "checkbox".equals(fieldType) ? Boolean.FALSE : null;
        }
        switch (fieldType) {
            case "object":
                return value;
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : "".equals(value) ? 0 : Integer.valueOf(value.toString().trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : "".equals(value) ? 0L : Long.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "checkbox":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
            case "datetime":
                return toDate(value);
            case "localetext":
                if (value instanceof Map) {
                    return new LocaleString((Map<String, String>) value);
                }
                return new LocaleString(value.toString());
            default:
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return value instanceof Timestamp ? (Date) value : new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new Timestamp(new SimpleDateFormat(pattern).parse(text.replace('T', ' ')).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** The value as the column keeps it. */
    public Object toColumnValue(Object value) {
        if (value == null) {
            return "checkbox".equals(fieldType) ? "0" : null;
        }
        switch (fieldType) {
            case "checkbox":
                return Boolean.TRUE.equals(convert(value)) ? "1" : "0";
            case "localetext":
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
            default:
                return convert(value);
        }
    }

    /** The column's value as the property keeps it. */
    public Object fromColumnValue(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        return convert(value);
    }

    /** The PostgreSQL type of the column. */
    public String getColumnType() {
        switch (fieldType) {
            case "integer":
                return "integer";
            case "long":
                return "bigint";
            case "decimal":
                return "numeric(23,10)";
            case "checkbox":
                return "char(1)";
            case "date":
            case "datetime":
                return "timestamp";
            default:
                return "varchar";
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
