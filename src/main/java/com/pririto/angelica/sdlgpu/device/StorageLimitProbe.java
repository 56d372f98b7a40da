/*
 * Works out the largest storage buffer size to use for a driver name and device name by asking the
 * native driver directly. probe times and logs the lookup, raises results below the fallback to
 * it, and caps results at Integer.MAX_VALUE. query picks a path by driver: Vulkan builds a
 * temporary instance through SDL's vkGetInstanceProcAddr and matches the device among up to 16
 * physical devices, Metal checks only the system default device, and D3D12 uses a fixed constant.
 * Native calls go through raw function pointers, with structs laid out by hand in MemoryStack
 * memory.
 */
package com.pririto.angelica.sdlgpu.device;

import java.nio.IntBuffer;

import me.eigenraven.lwjgl3ify.api.Lwjgl3Aware;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.PointerBuffer;
import org.lwjgl.sdl.SDLVulkan;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;
import org.lwjgl.system.macosx.MacOSXLibrary;
import org.lwjgl.system.macosx.ObjCRuntime;

/**
 * Reads the named device's largest storage buffer size directly from the driver SDL loaded
 * (Vulkan through SDL's instance proc addr, Metal through the Metal framework).
 */
@Lwjgl3Aware
final class StorageLimitProbe {

    private static final Logger LOG = LogManager.getLogger("Angelica-SDLGPU");

    /** Vulkan's minimum guaranteed storage buffer range (128 MiB). */
    static final long FALLBACK_BYTES = 128L * 1024 * 1024;

    /** Fixed limit assumed for D3D12 (512 MiB). */
    private static final long D3D12_MAX_BUFFER_BYTES = 512L * 1024 * 1024;

    /**
     * Raw Vulkan result codes and enum values, needed because the structs below are filled byte by
     * byte instead of through typed bindings.
     */
    private static final int VK_SUCCESS = 0;
    private static final int VK_INCOMPLETE = 5;
    private static final int VK_ERROR_EXTENSION_NOT_PRESENT = -7;
    private static final int VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO = 1;
    private static final int VK_INSTANCE_CREATE_ENUMERATE_PORTABILITY_BIT_KHR = 0x00000001;

    // VkInstanceCreateInfo field offsets (LP64).
    private static final int INSTANCE_CREATE_INFO_SIZE = 64;
    /**
     * Only these three fields are written after sType; everything else stays zero from calloc, so
     * pNext, pApplicationInfo and the layer fields are null or empty.
     */
    private static final int INSTANCE_CREATE_INFO_FLAGS = 16;
    private static final int INSTANCE_CREATE_INFO_EXTENSION_COUNT = 48;
    private static final int INSTANCE_CREATE_INFO_EXTENSION_NAMES = 56;

    // VkPhysicalDeviceProperties field offsets (LP64).
    private static final int PROPERTIES_SIZE = 824;
    /**
     * deviceName is a NUL-terminated string at this offset; maxStorageBufferRange sits inside the
     * embedded limits struct and is read as an unsigned 32-bit value.
     */
    private static final int PROPERTIES_DEVICE_NAME = 20;
    private static final int PROPERTIES_MAX_STORAGE_BUFFER_RANGE = 324;

    private StorageLimitProbe() {}

    /**
     * @return the storage buffer limit of the named device, clamped to the int range, or {@link #FALLBACK_BYTES}
     *         if the device was not found or reports less than that.
     */
    static long probe(String driver, String deviceName) {
        long start = System.nanoTime();
        long found = query(driver, deviceName);

        long bytes;
        // Zero is query's signal for an unmatched name or an unsupported driver, so it never
        // passes through as a real limit.
        if (found == 0) {
            LOG.warn("Storage buffer limit: no {} device named '{}'; using {} bytes", driver, deviceName, FALLBACK_BYTES);
            bytes = FALLBACK_BYTES;
        } else if (found < FALLBACK_BYTES) {
            LOG.warn("Storage buffer limit: {} reports {} bytes, below Vulkan's minimum; using {}",
                deviceName, found, FALLBACK_BYTES);
            bytes = FALLBACK_BYTES;
        } else {
            // For example, a device reporting 4294967295 bytes yields 2147483647.
            bytes = Math.min(found, Integer.MAX_VALUE);
        }

        LOG.info("Storage buffer limit: {} bytes (driver {}, probed in {} us)",
            bytes, driver, (System.nanoTime() - start) / 1000);
        return bytes;
    }

    /**
     * Raw limit the named device advertises under this driver, or 0 if the name matched nothing or the driver is not supported.
     */
    private static long query(String driver, String deviceName) {
        // Vulkan and Metal failures throw instead of returning 0, and probe does not catch them,
        // so they reach probe's caller.
        if (Device.isVulkan(driver)) return vulkan(deviceName);
        if (Device.isMetal(driver)) return metal(deviceName);
        if (Device.isD3D12(driver)) return D3D12_MAX_BUFFER_BYTES;
        return 0;
    }

    private static long vulkan(String deviceName) {
        long getInstanceProcAddr = SDLVulkan.SDL_Vulkan_GetVkGetInstanceProcAddr();
        if (getInstanceProcAddr == 0) throw new IllegalStateException("SDL has no vkGetInstanceProcAddr");

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Global commands such as vkCreateInstance are looked up with a null instance handle.
            long vkCreateInstance = proc(stack, getInstanceProcAddr, 0, "vkCreateInstance");
            // 64 bytes, 8-byte aligned and zeroed; the calloc zeroing is what leaves all unset
            // fields null.
            long pCreateInfo = MemoryUtil.memAddress(stack.calloc(8, INSTANCE_CREATE_INFO_SIZE));
            MemoryUtil.memPutInt(pCreateInfo, VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO);
            // On macOS, portability drivers are only enumerated when the instance opts into portability enumeration.
            if (Platform.get() == Platform.MACOSX) {
                MemoryUtil.memPutInt(pCreateInfo + INSTANCE_CREATE_INFO_FLAGS, VK_INSTANCE_CREATE_ENUMERATE_PORTABILITY_BIT_KHR);
                MemoryUtil.memPutInt(pCreateInfo + INSTANCE_CREATE_INFO_EXTENSION_COUNT, 1);
                MemoryUtil.memPutAddress(pCreateInfo + INSTANCE_CREATE_INFO_EXTENSION_NAMES,
                    MemoryUtil.memAddress(stack.pointers(stack.ASCII("VK_KHR_portability_enumeration"))));
            }

            PointerBuffer pInstance = stack.mallocPointer(1);
            // Arguments are pCreateInfo, a null allocator, and the slot that receives the instance
            // handle.
            int result = JNI.invokePPPI(pCreateInfo, 0L, MemoryUtil.memAddress(pInstance), vkCreateInstance);
            // When the loader lacks the portability extension, the flag and count are cleared and
            // creation is retried. The stale names pointer is then unused because the count is 0.
            if (result == VK_ERROR_EXTENSION_NOT_PRESENT) {
                MemoryUtil.memPutInt(pCreateInfo + INSTANCE_CREATE_INFO_FLAGS, 0);
                MemoryUtil.memPutInt(pCreateInfo + INSTANCE_CREATE_INFO_EXTENSION_COUNT, 0);
                result = JNI.invokePPPI(pCreateInfo, 0L, MemoryUtil.memAddress(pInstance), vkCreateInstance);
            }
            if (result != VK_SUCCESS) throw new IllegalStateException("vkCreateInstance returned " + result);

            long instance = pInstance.get(0);
            // vkDestroyInstance is resolved before the instance is used, so the finally block
            // below can always release it.
            long vkDestroyInstance = proc(stack, getInstanceProcAddr, instance, "vkDestroyInstance");

            try {
                return vulkanLimit(stack, getInstanceProcAddr, instance, deviceName);
            } finally {
                JNI.invokePPV(instance, 0L, vkDestroyInstance);
            }
        }
    }

    private static long vulkanLimit(MemoryStack stack, long getInstanceProcAddr, long instance, String deviceName) {
        long vkEnumeratePhysicalDevices = proc(stack, getInstanceProcAddr, instance, "vkEnumeratePhysicalDevices");
        long vkGetPhysicalDeviceProperties = proc(stack, getInstanceProcAddr, instance, "vkGetPhysicalDeviceProperties");

        // The count starts at the buffer's capacity of 16 and is overwritten with the number
        // written. With more than 16 devices the call returns VK_INCOMPLETE and only the first 16
        // are searched.
        IntBuffer pCount = stack.ints(16);
        PointerBuffer physicalDevices = stack.mallocPointer(16);
        int result = JNI.invokePPPI(instance, MemoryUtil.memAddress(pCount), MemoryUtil.memAddress(physicalDevices), vkEnumeratePhysicalDevices);

        if (result != VK_SUCCESS && result != VK_INCOMPLETE) {
            throw new IllegalStateException("vkEnumeratePhysicalDevices returned " + result);
        }

        // One properties buffer is reused for every device, and each vkGetPhysicalDeviceProperties
        // call overwrites it.
        long pProperties = MemoryUtil.memAddress(stack.calloc(8, PROPERTIES_SIZE));
        for (int i = 0, count = pCount.get(0); i < count; i++) {
            JNI.invokePPV(physicalDevices.get(i), pProperties, vkGetPhysicalDeviceProperties);
            // Matching is exact, and the first matching device wins.
            if (MemoryUtil.memUTF8(pProperties + PROPERTIES_DEVICE_NAME).equals(deviceName)) {
                // Unsigned widening keeps a raw 0xFFFFFFFF as 4294967295 instead of -1.
                return Integer.toUnsignedLong(MemoryUtil.memGetInt(pProperties + PROPERTIES_MAX_STORAGE_BUFFER_RANGE));
            }
        }

        return 0;
    }

    /**
     * Name strings are allocated on the caller's stack frame, so repeated lookups inside vulkan
     * all stay allocated until that frame is popped.
     */
    private static long proc(MemoryStack stack, long getInstanceProcAddr, long instance, String name) {
        long address = JNI.invokePPP(instance, MemoryUtil.memAddress(stack.ASCII(name)), getInstanceProcAddr);
        if (address == 0) throw new IllegalStateException(name + " not found");
        return address;
    }

    private static long metal(String deviceName) {
        // Objective-C runtime entry points come from libobjc, MTLCreateSystemDefaultDevice from the Metal framework.
        long objc_msgSend = ObjCRuntime.getLibrary().getFunctionAddress("objc_msgSend");
        long objc_autoreleasePoolPush = ObjCRuntime.getLibrary().getFunctionAddress("objc_autoreleasePoolPush");
        long objc_autoreleasePoolPop = ObjCRuntime.getLibrary().getFunctionAddress("objc_autoreleasePoolPop");
        long MTLCreateSystemDefaultDevice = MacOSXLibrary.getWithIdentifier("com.apple.Metal").getFunctionAddress("MTLCreateSystemDefaultDevice");

        if (objc_msgSend == 0 || objc_autoreleasePoolPush == 0 || objc_autoreleasePoolPop == 0 || MTLCreateSystemDefaultDevice == 0) {
            throw new IllegalStateException("Metal runtime functions not found");
        }

        // Stays 0 when the default device's name differs, which probe reports as an unmatched
        // device.
        long maxBufferRange = 0;
        // The pool collects autoreleased objects such as the returned name string. The UTF8String
        // pointer is only valid until the pool is popped, so the comparison happens inside it.
        long pool = JNI.invokeP(objc_autoreleasePoolPush);

        try {
            long device = JNI.invokeP(MTLCreateSystemDefaultDevice);
            if (device == 0) throw new IllegalStateException("MTLCreateSystemDefaultDevice returned nil");

            try {
                long nsName = JNI.invokePPP(device, ObjCRuntime.sel_getUid("name"), objc_msgSend);
                long cName = JNI.invokePPP(nsName, ObjCRuntime.sel_getUid("UTF8String"), objc_msgSend);
                // Only the system default device is compared, so a deviceName naming any other
                // Metal GPU yields 0.
                if (MemoryUtil.memUTF8(cName).equals(deviceName)) {
                    // maxBufferLength returns an NSUInteger, read here as a pointer-sized integer
                    // through invokePPP.
                    maxBufferRange = JNI.invokePPP(device, ObjCRuntime.sel_getUid("maxBufferLength"), objc_msgSend);
                }
            } finally {
                // MTLCreateSystemDefaultDevice follows the Create rule and returns an owned
                // reference, so it is released even if reading the name throws.
                JNI.invokePPV(device, ObjCRuntime.sel_getUid("release"), objc_msgSend);
            }
        } finally {
            JNI.invokePV(pool, objc_autoreleasePoolPop);
        }

        return maxBufferRange;
    }
}
