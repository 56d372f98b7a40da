package com.pririto.angelica.rendering.tesr;

import com.pririto.angelica.glsm.ffp.CubeParams;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Retained instance storage shared by recorded draws of one model group. */
final class RetainedTesrGroups {

    private RetainedTesrGroups() {}

    /** The instances of one group: a pose per instance; {@code version} changes when the storage is rebuilt. */
    static final class InstanceColumns {
        final ObjectArrayList<CubeParams> cubes = new ObjectArrayList<>();
        private float[] poses = new float[16 * 8];
        long version;
        int size;

        /** Appends an instance and returns its index. */
        int add(Matrix4fc pose) {
            if ((size + 1) * 16 > poses.length) poses = Arrays.copyOf(poses, poses.length * 2);
            pose.get(poses, size * 16);
            return size++;
        }

        Matrix4f pose(int index, Matrix4f dest) {
            return dest.set(poses, index * 16);
        }

        /** Drops every instance; ranges recorded against the old storage see the new version. */
        void rebuild() {
            size = 0;
            version++;
        }
    }

    /** The part of a group a replayed draw uploaded; {@code reuseUpload} lets a glint draw from the base's upload. */
    static final class InstanceRange {
        boolean reuseUpload;

        void clear() {
            reuseUpload = false;
        }
    }
}
