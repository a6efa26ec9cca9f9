// Stand-in host: creates (if absent) a table for every entity of the metadata, with its entry and multi-select tables,
// and fills the host's entity objects (bos_entityobject) from the metadata files.
package kd.bos.host;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

final class Schema {

    private Schema() {
    }

    static void create() {
        StringBuilder ddl = new StringBuilder();
        for (FormMeta meta : MetaRepo.forms()) {
            if (meta.getTable() == null) {
                continue;
            }
            MainEntityType type = MetaRepo.entityType(meta.getId());
            DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
            ddl.append("create table if not exists ").append(type.getAlias())
                    .append(" (fid ").append(pk.getColumnType()).append(" primary key);\n");
            columns(ddl, type);
        }
        try (Statement st = Jdbc.connection().createStatement()) {
            st.execute(ddl.toString());
        } catch (SQLException e) {
            throw Jdbc.error(e);
        }
        fillEntityObjects();
    }

    private static void columns(StringBuilder ddl, DynamicObjectType type) {
        for (DynamicProperty p : type.getDynamicProperties()) {
            if (p == type.getPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType entry = ((EntryProp) p).getItemType();
                ddl.append("create table if not exists ").append(entry.getAlias())
                        .append(" (fentryid bigint primary key, fid bigint);\n");
                columns(ddl, entry);
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectType item = ((MulBasedataProp) p).getItemType();
                ddl.append("create table if not exists ").append(item.getAlias())
                        .append(" (fpkid bigint primary key, fid bigint, fbasedataid ")
                        .append(item.getProperty("fbasedataid").getColumnType()).append(");\n");
            } else {
                ddl.append("alter table ").append(type.getAlias()).append(" add column if not exists ")
                        .append(p.getAlias()).append(' ').append(p.getColumnType()).append(";\n");
            }
        }
    }

    /** One bos_entityobject row per form: its number is the key, with its name, model type and entity id. */
    private static void fillEntityObjects() {
        MainEntityType type = MetaRepo.entityType("bos_entityobject");
        if (type == null) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (FormMeta meta : MetaRepo.forms()) {
            DynamicObject row = new DynamicObject(type);
            row.set("id", meta.getId());
            row.set("number", meta.getId());
            row.set("name", meta.getName());
            row.set("modeltype", modelType(meta.getType()));
            row.set("dentityid", meta.getId());
            rows.add(row);
        }
        Orm.save(rows.toArray(new DynamicObject[0]));
    }

    private static String modelType(String type) {
        switch (type) {
            case "basedata":
                return "BaseFormModel";
            case "bill":
                return "BillFormModel";
            case "parameter":
                return "ParameterFormModel";
            default:
                return "DynamicFormModel";
        }
    }
}
