// Stand-in for the game's entity Render base class.
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;

public abstract class Render {
    /** renderManager */
    protected RenderManager field_76990_c;

    /** doRender: draws the entity at the camera-relative position */
    public abstract void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks);

    /** setRenderManager */
    public void func_76976_a(RenderManager manager) {
        field_76990_c = manager;
    }
}
