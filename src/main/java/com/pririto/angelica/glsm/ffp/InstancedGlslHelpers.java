package com.pririto.angelica.glsm.ffp;

import java.util.ArrayList;
import java.util.List;

/** GLSL snippets for instanced draws. */
public final class InstancedGlslHelpers {

    private InstancedGlslHelpers() {}

    /** One {@code layout(location = n) in type prefixName;} line per per-instance attribute. */
    public static List<String> attributeDecls(String prefix, Instancing instancing) {
        final String[] a = instancing.attributes;
        final List<String> decls = new ArrayList<>(a.length / 2);
        for (int i = 0; i < a.length; i += 2) {
            decls.add("layout(location = " + (Instancing.FIRST_LOCATION + i / 2) + ") in " + a[i + 1] + ' ' + prefix + a[i] + ';');
        }
        return decls;
    }

    /** A mat4 expression from three affine rows (the fourth row is 0,0,0,1). */
    public static String mat4FromRows(String row0, String row1, String row2) {
        // mat4(...) takes columns, so the rows go in as columns and the result is transposed.
        return "transpose(mat4(" + row0 + ", " + row1 + ", " + row2 + ", vec4(0.0, 0.0, 0.0, 1.0)))";
    }
}
