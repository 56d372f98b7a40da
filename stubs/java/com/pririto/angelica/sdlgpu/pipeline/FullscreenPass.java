// Stand-in for the mod's SDL GPU fullscreen-pass helper: fragment shaders compiled from
// GLSL assets to SPIR-V (shaderc), a built-in fullscreen-triangle vertex shader, pipelines, a nearest sampler.
package com.pririto.angelica.sdlgpu.pipeline;

import static org.lwjgl.sdl.SDLGPU.*;
import static org.lwjgl.util.shaderc.Shaderc.*;

import com.pririto.angelica.sdlgpu.device.Device;
import com.pririto.angelica.sdlgpu.frame.ContextState;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.sdl.SDL_GPUColorTargetDescription;
import org.lwjgl.sdl.SDL_GPUDepthStencilState;
import org.lwjgl.sdl.SDL_GPUGraphicsPipelineCreateInfo;
import org.lwjgl.sdl.SDL_GPUSamplerCreateInfo;
import org.lwjgl.sdl.SDL_GPUShaderCreateInfo;
import org.lwjgl.sdl.SDL_GPUViewport;
import org.lwjgl.sdl.SDL_Rect;
import org.lwjgl.system.MemoryStack;

public final class FullscreenPass {
    private static final Logger LOG = LogManager.getLogger("Angelica-SDLGPU");
    private static final String VERTEX_SOURCE = "#version 450\nvoid main() {\n"
        + "    vec2 p = vec2((gl_VertexIndex << 1) & 2, gl_VertexIndex & 2);\n"
        + "    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);\n}\n";
    /** Fragment resources in SDL's set 2: samplers first, then storage textures. */
    private static final Pattern SET2_RESOURCE = Pattern.compile("set\\s*=\\s*2[^)]*\\)\\s*uniform\\s+(?:readonly\\s+)?(\\w+)");

    /** @param shader the SDL shader, 0 when it did not compile */
    public record Fragment(long shader) {}

    private final Device device;
    private long vertexShader;
    private long nearestSampler;

    public FullscreenPass(Device device) {
        this.device = device;
    }

    /** Loads {@code domain:path} from {@code assets/domain/path} and compiles it. */
    public Fragment fragment(String assetId, int uniformBytes) {
        int colon = assetId.indexOf(':');
        String path = "/assets/" + assetId.substring(0, colon) + "/" + assetId.substring(colon + 1);
        try (InputStream in = FullscreenPass.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing shader asset " + path);
            return fragmentFromSource(assetId, new String(in.readAllBytes(), StandardCharsets.UTF_8), uniformBytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Fragment fragmentFromSource(String name, String glsl, int uniformBytes) {
        int samplers = 0, storageTextures = 0;
        for (Matcher m = SET2_RESOURCE.matcher(glsl); m.find(); ) {
            if (m.group(1).contains("sampler")) samplers++;
            else storageTextures++;
        }
        return new Fragment(compile(name, glsl, SDL_GPU_SHADERSTAGE_FRAGMENT, samplers, storageTextures, uniformBytes > 0 ? 1 : 0));
    }

    private long compile(String name, String glsl, int stage, int samplers, int storageTextures, int uniformBuffers) {
        long compiler = shaderc_compiler_initialize();
        long options = shaderc_compile_options_initialize();
        shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_0);
        long result = shaderc_compile_into_spv(compiler, glsl,
            stage == SDL_GPU_SHADERSTAGE_VERTEX ? shaderc_glsl_vertex_shader : shaderc_glsl_fragment_shader, name, "main", options);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                LOG.error("{} does not compile: {}", name, shaderc_result_get_error_message(result));
                return 0L;
            }
            long shader = SDL_CreateGPUShader(device.handle, SDL_GPUShaderCreateInfo.calloc(stack)
                .code(shaderc_result_get_bytes(result)).entrypoint(stack.UTF8("main")).format(SDL_GPU_SHADERFORMAT_SPIRV)
                .stage(stage).num_samplers(samplers).num_storage_textures(storageTextures).num_uniform_buffers(uniformBuffers));
            if (shader == 0L) LOG.error("{}: SDL_CreateGPUShader failed", name);
            return shader;
        } finally {
            shaderc_result_release(result);
            shaderc_compile_options_release(options);
            shaderc_compiler_release(compiler);
        }
    }

    public long getNearestSampler() {
        if (nearestSampler == 0L) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                nearestSampler = SDL_CreateGPUSampler(device.handle, SDL_GPUSamplerCreateInfo.calloc(stack)
                    .min_filter(SDL_GPU_FILTER_NEAREST).mag_filter(SDL_GPU_FILTER_NEAREST).mipmap_mode(SDL_GPU_SAMPLERMIPMAPMODE_NEAREST)
                    .address_mode_u(SDL_GPU_SAMPLERADDRESSMODE_CLAMP_TO_EDGE).address_mode_v(SDL_GPU_SAMPLERADDRESSMODE_CLAMP_TO_EDGE)
                    .address_mode_w(SDL_GPU_SAMPLERADDRESSMODE_CLAMP_TO_EDGE).max_lod(1000.0F));
            }
        }
        return nearestSampler;
    }

    /** Sets the pass's viewport to (0, 0, w, h); the context's own viewport must be set again afterwards. */
    public static void setViewport(long pass, ContextState state, int width, int height, float minDepth) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_SetGPUViewport(pass, SDL_GPUViewport.calloc(stack).w(width).h(height).min_depth(minDepth).max_depth(1.0F));
        }
        state.passStateDirty = true;
    }

    public static void setScissor(long pass, ContextState state, int x, int y, int width, int height) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_SetGPUScissor(pass, SDL_Rect.calloc(stack).x(x).y(y).w(width).h(height));
        }
        state.passStateDirty = true;
    }

    /** Forgets the pipeline, viewport, scissor and uniforms the context last set on its pass. */
    public static void markStateClobbered(ContextState state) {
        state.passStateDirty = true;
    }

    /** A pipeline drawing the built-in fullscreen triangle (3 vertices, no vertex buffer) with {@code fragmentShader}. */
    public long createPipeline(PipelineStore store, MemoryStack stack, long fragmentShader,
                               SDL_GPUColorTargetDescription.Buffer colorTargets, int numColorTargets,
                               SDL_GPUDepthStencilState depthStencil, int depthStencilFormat, String debugName) {
        if (vertexShader == 0L) vertexShader = compile("fullscreen.vsh", VERTEX_SOURCE, SDL_GPU_SHADERSTAGE_VERTEX, 0, 0, 0);
        SDL_GPUGraphicsPipelineCreateInfo info = SDL_GPUGraphicsPipelineCreateInfo.calloc(stack)
            .vertex_shader(vertexShader).fragment_shader(fragmentShader)
            .primitive_type(SDL_GPU_PRIMITIVETYPE_TRIANGLELIST).depth_stencil_state(depthStencil);
        info.target_info().color_target_descriptions(colorTargets).num_color_targets(numColorTargets)
            .depth_stencil_format(depthStencilFormat).has_depth_stencil_target(depthStencilFormat != 0);
        long pipeline = SDL_CreateGPUGraphicsPipeline(device.handle, info);
        if (pipeline == 0L) LOG.error("{}: SDL_CreateGPUGraphicsPipeline failed", debugName);
        return pipeline;
    }

    public void release(Fragment... fragments) {
        for (Fragment f : fragments) if (f.shader() != 0L) SDL_ReleaseGPUShader(device.handle, f.shader());
        if (vertexShader != 0L) SDL_ReleaseGPUShader(device.handle, vertexShader);
        if (nearestSampler != 0L) SDL_ReleaseGPUSampler(device.handle, nearestSampler);
        vertexShader = nearestSampler = 0L;
    }
}
