/*
 * Checks StorageLimitProbe against a live Vulkan device, running only when the device name starts
 * with llvmpipe, because the expected range belongs to that driver. The private query method is
 * reached by reflection. probe returns FALLBACK_BYTES for opengl and 512 MiB (512 << 20) for
 * direct3d12 whatever the name.
 */
package com.pririto.angelica.sdlgpu.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class StorageLimitProbeTest {

    @Test
    void probeReadsTheDeviceLimitOnLavapipe() throws Exception {
        Device device = Device.create("vulkan");
        try {
            assumeTrue(device.name.startsWith("llvmpipe"), "not Mesa's lavapipe: " + device.name);
            Method query = StorageLimitProbe.class.getDeclaredMethod("query", String.class, String.class);
            query.setAccessible(true);
            // lavapipe advertises maxStorageBufferRange = 128 MiB; an unknown name matches no device.
            assertEquals(134217728L, query.invoke(null, "vulkan", device.name));
            assertEquals(0L, query.invoke(null, "vulkan", "no such device"));
            assertEquals(134217728L, device.maxStorageBufferBytes);
            assertEquals(StorageLimitProbe.FALLBACK_BYTES, StorageLimitProbe.probe("opengl", device.name));
            assertEquals(512L << 20, StorageLimitProbe.probe("direct3d12", "any"));
        } finally {
            // destroy also runs when the assumption aborts the test.
            device.destroy();
        }
    }
}
