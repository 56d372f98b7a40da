// Stand-in for the game's OpenGlHelper: the texture units and multitexture calls.
package net.minecraft.client.renderer;

import com.pririto.angelica.glsm.GLSMCurrentAttribs;
import com.pririto.angelica.glsm.GLSMTextures;
import org.lwjgl.opengl.GL13;

public class OpenGlHelper {
    /** defaultTexUnit */
    public static int field_77478_a = GL13.GL_TEXTURE0;
    /** lightmapTexUnit */
    public static int field_77476_b = GL13.GL_TEXTURE1;

    /** setLightmapTextureCoords */
    public static void func_77475_a(int unit, float s, float t) {
        GLSMCurrentAttribs.setLightmapTextureCoords(unit, s, t);
    }
}
