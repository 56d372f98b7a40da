/*
 * Holds two snapshots of tracked GL state, one for entry and one for current values, plus front
 * and back material state. It also keeps 64-bit masks of which state was written and which was
 * depended on, and a validity flag.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.states.AlphaState;
import com.pririto.angelica.glsm.states.BlendState;
import com.pririto.angelica.glsm.states.Color4;
import com.pririto.angelica.glsm.states.ColorMask;
import com.pririto.angelica.glsm.states.MaterialState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/*
* Holds entry and current values of tracked GL state, with bit masks of written and depended-on state
*/
public final class ExitState {
    // Bit flags for polygon offset state
    public static final int POLYGON_OFFSET_ENABLE_WRITTEN = 1;
    /**
     * Occupies bit 1 (value 2), separate from the enable flag at bit 0, so both can be set
     * together as 3.
     */
    public static final int POLYGON_OFFSET_VALUES_WRITTEN = 1 << 1;
    final Values entry = new Values();
    final Values value = new Values();
    final MaterialState frontMaterial = new MaterialState(GL11.GL_FRONT);
    final MaterialState backMaterial = new MaterialState(GL11.GL_BACK);

    /**
     * Each tracked state item maps to one bit, so at most 64 items fit.
     */
    long writes;
    long dependencies;
    boolean valid;
    int textureDeleteCount;

    /**
     * Resets only the flag and masks; snapshots, materials and textureDeleteCount keep their
     * contents.
     */
    public void clear() {
        this.valid = false;
        this.dependencies = 0;
        this.writes = 0;
    }

    static final class Values {
        final Color4 color = new Color4();
        final Vector3f normal = new Vector3f();
        final Vector4f texCoord = new Vector4f();
        final Vector4f shaderColor = new Vector4f();
        final Vector4f overlayColor = new Vector4f();
        final BlendState blend = new BlendState();
        final AlphaState alpha = new AlphaState();
        final ColorMask colorMask = new ColorMask();
        final Matrix4f textureMatrix = new Matrix4f();
        /**
         * Enable switches packed as one bit each.
         */
        long enabled;
        int activeUnit;
        int clientActiveUnit;
        int matrixMode;
        int texture;
        int depthFunction;
        int cullFace;
        int frontFace;
        int shadeModel;
        int materialFace;
        int materialParameter;
        boolean depthMask;
        float lightmapX;
        float lightmapY;
        float offsetFactor;
        float offsetUnits;
        float offsetClamp;
    }
}
