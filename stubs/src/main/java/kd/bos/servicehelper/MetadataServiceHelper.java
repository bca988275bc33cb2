// Stand-in for the host platform's metadata service. Entity types are read from every
// "entities.def" resource on the class path (the module ships its own, stubs/ the other apps').
// Plain lines: "entity NAME [TABLE] [like OTHER]" starts an entity (table t_NAME unless given;
// like copies OTHER's fields), then one field a line: "NAME KIND [REF]" with KIND one of text,
// int, long, amount, decimal, date, boolean, basedata REF, mulbasedata REF, entry; an entry's
// fields are written "ENTRY.NAME KIND [REF]". Column of a field: f + its name; key: fid.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class MetadataServiceHelper {
    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = allTypes().get(name.toLowerCase());
        if (type == null) {
            throw new IllegalArgumentException("no entity definition for " + name);
        }
        return type;
    }

    public static synchronized Map<String, MainEntityType> allTypes() {
        if (types == null) {
            Map<String, List<String[]>> defs = new LinkedHashMap<>();
            Map<String, String[]> heads = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = MetadataServiceHelper.class.getClassLoader().getResources("entities.def");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        List<String[]> fields = null;
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                            String[] words = line.trim().split("\\s+");
                            if (words[0].isEmpty() || words[0].startsWith("#")) {
                                continue;
                            }
                            if ("entity".equals(words[0])) {
                                fields = new ArrayList<>();
                                defs.put(words[1].toLowerCase(), fields);
                                heads.put(words[1].toLowerCase(), words);
                            } else {
                                fields.add(words);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Map<String, MainEntityType> built = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> head : heads.entrySet()) {
                String[] words = head.getValue();
                String table = words.length > 2 && !"like".equals(words[2]) ? words[2] : "t_" + words[1];
                List<String[]> fields = new ArrayList<>(defs.get(head.getKey()));
                if ("like".equals(words[words.length - 2])) {
                    fields.addAll(0, defs.get(words[words.length - 1].toLowerCase()));
                }
                built.put(head.getKey(), build(words[1], table.toLowerCase(), fields));
            }
            types = built;
        }
        return types;
    }

    private static MainEntityType build(String name, String table, List<String[]> fields) {
        MainEntityType type = new MainEntityType(name, table);
        type.addProperty(new DynamicProperty("id", "fid", "long", null));
        for (String[] field : fields) {
            String fieldName = field[0];
            DynamicObjectType owner = type;
            int dot = fieldName.indexOf('.');
            if (dot > 0) {
                owner = ((EntryProp) type.getProperty(fieldName.substring(0, dot))).getDynamicCollectionItemPropertyType();
                fieldName = fieldName.substring(dot + 1);
            }
            String alias = "f" + fieldName.toLowerCase();
            String kind = field[1];
            if ("basedata".equals(kind)) {
                owner.addProperty(new BasedataProp(fieldName, alias, field[2]));
                owner.addProperty(new DynamicProperty(fieldName + "_id", alias, "long", fieldName));
            } else if ("amount".equals(kind)) {
                owner.addProperty(new AmountProp(fieldName, alias));
            } else if ("entry".equals(kind) || "mulbasedata".equals(kind)) {
                DynamicObjectType item = new DynamicObjectType(fieldName);
                item.addProperty(new DynamicProperty("id", "fentryid", "long", null));
                item.addProperty(new DynamicProperty("seq", "fseq", "int", null));
                if ("mulbasedata".equals(kind)) {
                    item.addProperty(new BasedataProp("fbasedataid", "fbasedataid", field[2]));
                }
                owner.addProperty(new EntryProp(fieldName, kind, table + "_" + fieldName.toLowerCase(), item));
            } else {
                owner.addProperty(new DynamicProperty(fieldName, alias, kind, null));
            }
        }
        return type;
    }
}
