// Stand-in for the platform's entity metadata: read once from the text files gl-entities.txt (the module's
// entities) and platform-entities.txt (the others) on the class path; their format is described at their top.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

public class EntityMetadataCache {

    private static final String[] FILES = { "gl-entities.txt", "platform-entities.txt" };
    private static final String TYPES = " long int decimal string bool date ";
    private static Map<String, MainEntityType> types;
    private static final Map<String, MainEntityType> placeholders = new HashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType t = all().get(name.toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("No metadata for entity " + name);
        }
        return t;
    }

    /** The entity, or for an entity without metadata a type with only its id (references to it stay unloaded). */
    public static synchronized MainEntityType getOrPlaceholder(String name) {
        MainEntityType t = all().get(name.toLowerCase());
        // Placeholders are keyed by the name as given, not lower-cased, so differently cased names
        // get separate placeholder types.
        return t != null ? t : placeholders.computeIfAbsent(name, n -> {
            MainEntityType p = new MainEntityType(n);
            p.addProperty(new DynamicProperty("id", "key", "fid"));
            return p;
        });
    }

    private static synchronized Map<String, MainEntityType> all() {
        if (types == null) {
            Map<String, MainEntityType> map = new HashMap<>();
            for (String file : FILES) {
                try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file)) {
                    if (in != null) {
                        parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), map);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            types = map;
        }
        return types;
    }

    private static void parse(String text, Map<String, MainEntityType> map) {
        MainEntityType entity = null;
        List<DynamicObjectType> entries = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.replaceAll("#.*", "").stripTrailing();
            if (line.isBlank()) {
                continue;
            }
            String[] t = line.trim().toLowerCase().split("\\s+");
            // Each four columns of indentation, rounded up, is one level, capped at the number of
            // open entries: 4 spaces gives 1, 5 gives 2, and 8 spaces under a single open entry
            // still gives 1.
            int depth = Math.min((line.length() - line.stripLeading().length() + 3) / 4, entries.size());
            DynamicObjectType owner = depth == 0 ? entity : entries.get(depth - 1);
            if ("entity".equals(t[0])) {
                entity = t.length > 3 && "basedata".equals(t[3])
                        ? new BasedataEntityType(t[1], t.length > 4 ? t[4] : null) : new MainEntityType(t[1]);
                entity.setAlias(t[2]);
                entity.addProperty(new LongProp("id", "fid"));
                map.put(t[1], entity);
                entries.clear();
            } else if ("entry".equals(t[0]) || "multi".equals(t[0])) {
                EntityType rows = new EntityType(t[1]);
                rows.setAlias(t[2]);
                rows.addProperty(new LongProp("id", "entry".equals(t[0]) ? "fentryid" : "fpkid"));
                if ("multi".equals(t[0])) {
                    rows.addProperty(new BasedataProp("fbasedataid", t[3], "fbasedataid"));
                } else {
                    // A new entry closes any entry at its depth or deeper; multi rows are never
                    // pushed, so nothing can nest under them.
                    entries.subList(depth, entries.size()).clear();
                    entries.add(rows);
                }
                DynamicProperty p = new DynamicProperty(t[1], "entry", t[2]);
                p.setComplexType(rows);
                owner.addProperty(p);
            } else if ("ref".equals(t[0])) {
                owner.addProperty(new BasedataProp(t[1], t[2], t.length > 3 ? t[3] : "f" + t[1] + "id"));
            } else if (TYPES.contains(" " + t[0] + " ")) {
                String column = t.length > 2 ? t[2] : "f" + t[1];
                owner.addProperty("long".equals(t[0]) ? new LongProp(t[1], column) : new DynamicProperty(t[1], t[0], column));
            } else {
                throw new IllegalStateException("Bad entity metadata line: " + line);
            }
        }
    }
}
