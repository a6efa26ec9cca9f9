/*
 * This is a mutable bean with no validation. A fresh instance has a null name and type code 0,
 * which is java.sql.Types.NULL, until the setters run.
 */
package kd.bos.base.sql.formplugin;

/**
 * 查询结果的列：列名和JDBC类型（java.sql.Types），结果页签缓存、导出时读取
 */
public class Column {

    private String name;

    private int cType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getcType() {
        return cType;
    }

    public void setcType(int cType) {
        this.cType = cType;
    }
}
