/*
 * Creates a Minecraft of the requested size, then sets its private renderEngine and framebufferMc
 * fields by reflection. Rendering code then finds a TextureManager over the class path and a
 * framebuffer of that size on the GL context current at the time of the call.
 */
package com.pririto.angelica.testutil;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.shader.Framebuffer;

/** The stand-in game's Minecraft without its window: a texture manager and a main framebuffer on the current context. */
public final class TestGame {
    private TestGame() {}

    public static Minecraft start(int width, int height) {
        final Minecraft mc = new Minecraft(new File("."), width, height);
        set(mc, "renderEngine", new TextureManager(IResourceManager.CLASS_PATH));
        set(mc, "framebufferMc", new Framebuffer(width, height, true));
        return mc;
    }

    /**
     * Any reflection failure, such as a field name that does not exist, is rethrown unchecked, so
     * the setup fails the test at once.
     */
    private static void set(Minecraft mc, String name, Object value) {
        try {
            final Field field = Minecraft.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(mc, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
