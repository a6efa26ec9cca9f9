// Stand-in host: reads every metadata/*.json on the class path and builds the entity types from them.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class MetaRepo {

    private static Map<String, FormMeta> forms;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private MetaRepo() {
    }

    public static synchronized Collection<FormMeta> forms() {
        if (forms == null) {
            forms = new LinkedHashMap<>();
            try {
                Enumeration<URL> roots = MetaRepo.class.getClassLoader().getResources("metadata");
                while (roots.hasMoreElements()) {
                    read(roots.nextElement().toURI());
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the metadata files", e);
            }
        }
        return Collections.unmodifiableCollection(forms.values());
    }

    private static void read(URI root) throws IOException {
        Path dir;
        if ("jar".equals(root.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(root, Collections.<String, Object>emptyMap());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(root);
            }
            dir = fs.provider().getPath(root);
        } else {
            dir = Paths.get(root);
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (file.toString().endsWith(".json")) {
                    try (InputStream in = Files.newInputStream(file)) {
                        JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        forms.put(json.getString("id"), new FormMeta(json));
                    }
                }
            }
        }
    }

    /** The metadata of a form or entity, or null. */
    public static FormMeta form(String id) {
        forms();
        return id == null ? null : forms.get(id);
    }

    public static synchronized MainEntityType entityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            FormMeta meta = form(id);
            if (meta == null) {
                return null;
            }
            type = build(meta);
            TYPES.put(id, type);
        }
        return type;
    }

    private static MainEntityType build(FormMeta meta) {
        MainEntityType type;
        if ("basedata".equals(meta.getType())) {
            type = new BasedataEntityType(meta);
        } else if ("bill".equals(meta.getType())) {
            type = new BillEntityType(meta);
        } else {
            type = new MainEntityType(meta);
        }
        JSONObject fields = meta.getFields();
        String idType = fields.containsKey("id") ? typeOf(fields.get("id")) : "long";
        DynamicProperty pk = "long".equals(idType) ? new LongProp("id", "fid") : new TextProp("id", idType, "fid");
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        addFields(type, fields, meta.getTable());
        JSONObject entries = meta.getEntries();
        entries = NameVersions.entries(meta, entries);
        for (String key : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            JSONObject entryFields = entry.containsKey("fields") ? entry.getJSONObject("fields") : entry;
            String table = entry.containsKey("fields") && entry.getString("table") != null ? entry.getString("table")
                    : meta.getTable() == null ? null : meta.getTable() + "_" + key;
            EntryType entryType = new EntryType(key, table);
            LongProp entryPk = new LongProp("id", "fentryid");
            entryType.addProperty(entryPk);
            entryType.setPrimaryKey(entryPk);
            entryType.addProperty(new DynamicProperty("seq", "integer", "fseq"));
            addFields(entryType, entryFields, table);
            type.addProperty(new EntryProp(key, entryType));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String table) {
        for (String key : fields.keySet()) {
            if ("id".equals(key)) {
                continue;
            }
            Object spec = fields.get(key);
            String fieldType = typeOf(spec);
            JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String column = options.getString("column") == null ? "f" + key : options.getString("column");
            DynamicProperty property;
            if (fieldType.startsWith("basedata:")) {
                property = new BasedataProp(key, fieldType.substring(9), column);
            } else if (fieldType.startsWith("mulbasedata:")) {
                String subTable = options.getString("table") == null ? table + "_" + key : options.getString("table");
                property = new MulBasedataProp(key, fieldType.substring(12), subTable);
            } else if ("long".equals(fieldType)) {
                property = new LongProp(key, column);
            } else if ("text".equals(fieldType) || "localetext".equals(fieldType) || "combo".equals(fieldType)) {
                property = new TextProp(key, fieldType, column);
            } else {
                property = new DynamicProperty(key, fieldType, column);
            }
            if (options.getString("name") != null) {
                property.setDisplayName(new LocaleString(options.getString("name")));
            }
            property.setMustInput(options.getBooleanValue("mustInput"));
            property.setMetaDefault(options.get("default"));
            type.addProperty(property);
        }
    }

    private static String typeOf(Object spec) {
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec.toString();
    }
}
