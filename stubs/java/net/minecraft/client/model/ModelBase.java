// Stand-in for the game's ModelBase: the texture size its boxes map into.
package net.minecraft.client.model;

public class ModelBase {
    /** textureWidth, textureHeight */
    public int field_78090_t = 64, field_78089_u = 32;
}
