// Stand-in host: creates (if absent) a table for every entity of the metadata, with its entry and multi-select tables,
// and fills the host's entity objects (bos_entityobject) from the metadata files.
package kd.bos.host;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.lang.Lang;

final class Schema {

    /** The id of the host's base-data template, in the inherit path of every base-data entity design. */
    private static final String BASEDATA_TEMPLATE = "1942c188000065ac";

    private Schema() {
    }

    static void create() {
        StringBuilder ddl = new StringBuilder();
        for (FormMeta meta : MetaRepo.forms()) {
            if (meta.getTable() == null) {
                continue;
            }
            MainEntityType type = MetaRepo.entityType(meta.getId());
            DynamicProperty pk = type.getPrimaryKey();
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
        fillEntityDesigns();
        fillMainEntityInfo();
    }

    /** The host's index of entity tables (t_meta_mainentityinfo) and their names by language (_l), from the metadata. */
    private static void fillMainEntityInfo() {
        Jdbc.update("create table if not exists t_meta_mainentityinfo (fid varchar(100) primary key, ftablename varchar(100))", null);
        Jdbc.update("create table if not exists t_meta_mainentityinfo_l (fpkid varchar(120) primary key, fid varchar(100), "
                + "flocaleid varchar(20), fname varchar(200))", null);
        Jdbc.update("delete from t_meta_mainentityinfo_l", null);
        Jdbc.update("delete from t_meta_mainentityinfo", null);
        for (FormMeta meta : MetaRepo.forms()) {
            if (meta.getTable() != null) {
                Jdbc.update("insert into t_meta_mainentityinfo (fid, ftablename) values (?, ?)",
                        Arrays.asList(meta.getId(), meta.getTable().toLowerCase(Locale.ENGLISH)));
                Jdbc.update("insert into t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)",
                        Arrays.asList(meta.getId() + "_" + Lang.zh_CN, meta.getId(), Lang.zh_CN.toString(), meta.getName()));
            }
        }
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
            row.set("bizappid", bizApp(meta));
            row.set("enablenameversion", meta.getJson().getBooleanValue("enableNameVersion"));
            rows.add(row);
        }
        Orm.save(rows.toArray(new DynamicObject[0]));
    }

    /** The app of a form: the prefix of its id (bd_demo: bd). */
    private static String bizApp(FormMeta meta) {
        return meta.getId().split("_")[0];
    }

    /**
     * The design tables that the name-version config reads: one deployed app (t_meta_bizapp, entity
     * bos_devportal_bizapp) per app of the forms, and one entity design (t_meta_entitydesign) per base-data entity,
     * inheriting the host's base-data template.
     */
    private static void fillEntityDesigns() {
        MainEntityType appType = MetaRepo.entityType("bos_devportal_bizapp");
        if (appType == null) {
            return;
        }
        Jdbc.update("create table if not exists t_meta_entitydesign (fid varchar primary key, fnumber varchar,"
                + " fbizappid varchar, fistemplate char(1), fmodeltype varchar, ftype char(1), finheritpath varchar)", null);
        Map<String, DynamicObject> apps = new LinkedHashMap<>();
        for (FormMeta meta : MetaRepo.forms()) {
            apps.computeIfAbsent(bizApp(meta), id -> {
                DynamicObject app = new DynamicObject(appType);
                app.set("id", id);
                app.set("number", id);
                app.set("name", id);
                app.set("deploystatus", "2");
                return app;
            });
            if ("basedata".equals(meta.getType())) {
                Jdbc.update("insert into t_meta_entitydesign (fid, fnumber, fbizappid, fistemplate, fmodeltype, ftype, finheritpath)"
                        + " values (?, ?, ?, '0', 'BaseFormModel', '0', ?) on conflict (fid) do update set fbizappid = excluded.fbizappid",
                        Arrays.asList(meta.getId(), meta.getId(), bizApp(meta), BASEDATA_TEMPLATE));
            }
        }
        Orm.save(apps.values().toArray(new DynamicObject[0]));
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
