// Stand-in for the game's RegistryNamespaced: objects under "domain:name" keys.
package net.minecraft.util;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class RegistryNamespaced implements Iterable<Object> {
    private final Map<Object, String> names = new IdentityHashMap<>();
    private final Map<Object, Integer> ids = new IdentityHashMap<>();

    /** addObject */
    public void func_148756_a(int id, String name, Object object) {
        String key = name.indexOf(':') < 0 ? "minecraft:" + name : name;
        names.put(object, key);
        ids.put(object, id);
    }

    /** getIDForObject: -1 when not registered */
    public int func_148757_b(Object object) {
        return ids.getOrDefault(object, -1);
    }

    /** getNameForObject */
    public String func_148750_c(Object object) {
        return names.get(object);
    }

    /** The registered objects. */
    @Override
    public Iterator<Object> iterator() {
        // Order is unspecified here; the game's registry iterates its objects in id order.
        return names.keySet().iterator();
    }
}
