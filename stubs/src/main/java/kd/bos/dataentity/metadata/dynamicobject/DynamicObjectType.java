// 苍穹平台（Cosmic）的替身：实体或分录行的类型，属性按声明顺序。
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }
}
