// Stand-in for the game's Frustrum: tests boxes against the view volume of the current projection
// and modelview matrices (the GL state manager's), offset by the camera position.
package net.minecraft.client.renderer.culling;

import com.pririto.angelica.glsm.GLSMMatrices;
import net.minecraft.util.AxisAlignedBB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustrum {
    private final FrustumIntersection planes;
    /** xPosition, yPosition, zPosition */
    public double field_78550_b, field_78551_c, field_78549_d;

    public Frustrum() {
        planes = new FrustumIntersection(new Matrix4f(GLSMMatrices.getProjectionMatrix()).mul(GLSMMatrices.getModelViewMatrix()));
    }

    /** setPosition */
    public void func_78547_a(double x, double y, double z) {
        field_78550_b = x;
        field_78551_c = y;
        field_78549_d = z;
    }

    /** isBoundingBoxInFrustum */
    public boolean func_78546_a(AxisAlignedBB b) {
        return planes.testAab((float) (b.field_72340_a - field_78550_b), (float) (b.field_72338_b - field_78551_c),
            (float) (b.field_72339_c - field_78549_d), (float) (b.field_72336_d - field_78550_b),
            (float) (b.field_72337_e - field_78551_c), (float) (b.field_72334_f - field_78549_d));
    }
}
