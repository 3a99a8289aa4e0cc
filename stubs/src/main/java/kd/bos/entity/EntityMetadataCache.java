// 苍穹平台（Cosmic）的替身：实体元数据，读自类路径 metadata/<应用前缀>.json（字段名 -> 类型）。
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {

    private static final List<String> FIELD_KINDS = Arrays.asList("text", "long", "int", "boolean", "date", "decimal");

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return CACHE.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        String file = "metadata/" + name.substring(0, name.indexOf('_')) + ".json";
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(file);
        JsonObject fields = in == null ? null
                : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject(name);
        if (fields == null) {
            throw new IllegalArgumentException("no metadata for entity " + name);
        }
        MainEntityType type = new MainEntityType(name);
        // The long id key is added ahead of the listed fields here; the platform takes the primary
        // key from the entity's own metadata.
        type.addProperty(new FieldProp("id", "long", null));
        addProperties(type, fields);
        return type;
    }

    /**
     * 普通字段 "类型[:默认值]"，引用为实体名，分录为对象，多选基础资料为单个实体名的数组
     */
    private static void addProperties(DynamicObjectType type, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String name = field.getKey();
            JsonElement kind = field.getValue();
            if (kind.isJsonObject() || kind.isJsonArray()) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                if (kind.isJsonObject()) {
                    addProperties(itemType, kind.getAsJsonObject());
                } else {
                    itemType.addProperty(new DynamicProperty("fbasedataid", kind.getAsJsonArray().get(0).getAsString(), null));
                }
                type.addProperty(new DynamicProperty(name, null, itemType));
            } else {
                String[] parts = kind.getAsString().split(":", 2);
                type.addProperty(FIELD_KINDS.contains(parts[0])
                        ? new FieldProp(name, parts[0], parts.length > 1 ? parts[1] : null)
                        : new DynamicProperty(name, parts[0], null));
            }
        }
    }
}
