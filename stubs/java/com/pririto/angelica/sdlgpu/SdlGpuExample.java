// Example of the SDL GPU backend's part around the moved-sampler code:
// creates the device (the storage-buffer probe runs there), converts a texture's mips to RGBA16F, translates a
// program's fragment shader (the sampler-overflow rewrite moves a sampler), prepares the moved sampler's copy and
// draws with it, frees the copies, and prints what came out.
package com.pririto.angelica.sdlgpu;

import static org.lwjgl.sdl.SDLGPU.*;

import com.pririto.angelica.sdlgpu.device.Device;
import com.pririto.angelica.sdlgpu.frame.ContextState;
import com.pririto.angelica.sdlgpu.frame.FrameManager;
import com.pririto.angelica.sdlgpu.pipeline.FullscreenPass;
import com.pririto.angelica.sdlgpu.pipeline.MovedSamplerConversion;
import com.pririto.angelica.sdlgpu.pipeline.PipelineStore;
import com.pririto.angelica.sdlgpu.resource.ResourceManager;
import com.pririto.angelica.sdlgpu.sampler.MovedSamplerCopies;
import com.pririto.angelica.sdlgpu.shader.SamplerOverflow;
import com.pririto.angelica.sdlgpu.shader.ShaderManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.sdl.SDLGPU;
import org.lwjgl.sdl.SDL_GPUColorTargetDescription;
import org.lwjgl.sdl.SDL_GPUColorTargetInfo;
import org.lwjgl.sdl.SDL_GPUDepthStencilState;
import org.lwjgl.system.MemoryStack;

public final class SdlGpuExample {
    static final int SIZE = 4, LEVELS = 3, ARRAY = 4;
    /**
     * A program's fragment shader after its sampler moved: the sampler became a texture (SDL binds storage textures
     * of graphics stages as sampled images) read with a sampler-less fetch.
     */
    private static final String MOVED_SAMPLER_READER = "#version 450\n"
        + "#extension GL_EXT_samplerless_texture_functions : require\n"
        + "layout(set = 2, binding = 0) uniform texture2D %1$s;\n"
        + "layout(location = 0) out vec4 color;\n"
        + "void main() { color = texelFetch(%1$s, ivec2(gl_FragCoord.xy), 0); }\n";

    /** The sampler uniforms of {@link #glFragmentShader}, elements named {@code name[i]}, in the order of their units. */
    static List<String> samplerUniforms(int samplers) {
        var names = new ArrayList<String>();
        for (int i = 0; i < ARRAY; i++) names.add("colortex[" + i + "]");
        names.add("noisetex");
        for (int i = 1; i < samplers - 1; i++) names.add("gaux" + i);
        return names;
    }

    /** A program's GL fragment shader with {@code samplers} sampler uniforms; noisetex is read only with texelFetch. */
    static String glFragmentShader(int samplers) {
        var sb = new StringBuilder("#version 330\nuniform sampler2D colortex[" + ARRAY + "];\nuniform sampler2D noisetex;\n");
        for (int i = 1; i < samplers - 1; i++) sb.append("uniform sampler2D gaux").append(i).append(";\n");
        sb.append("in vec2 uv;\nout vec4 color;\nvoid main() {\n")
            .append("    color = texture(colortex[1], uv) + texelFetch(noisetex, ivec2(gl_FragCoord.xy), 0);\n");
        for (int i = 1; i < samplers - 1; i++) sb.append("    color += texture(gaux").append(i).append(", uv);\n");
        return sb.append("}\n").toString();
    }

    /** A linked program with the fragment shader of {@code samplers} samplers, its sampler uniforms set by name. */
    public static ShaderManager.ProgramObject program(int samplers) {
        var program = new ShaderManager.ProgramObject();
        program.translateFragment(glFragmentShader(samplers), "example-" + samplers);
        program.linked = true;
        List<String> uniforms = samplerUniforms(samplers);
        for (int unit = 0; unit < uniforms.size(); unit++) program.setSamplerUnit(uniforms.get(unit), unit);
        return program;
    }

    /**
     * @param levels   each source level as uploaded (RGBA8)
     * @param converted each level read back from the RGBA16F conversion, as floats
     * @param moved    the samplers the rewrite moved in the program past the slot budget, and in one within it
     * @param drawn    what the moved-sampler program drew from the copy (RGBA8)
     */
    public record Result(String driver, String deviceName, long storageLimit, byte[][] levels, float[][] converted,
                         List<String> moved, List<String> movedWithinBudget, long source, long copy, byte[] drawn,
                         int texturesWithCopy, int texturesAfterFree) {}

    /** Texel (x, y) of a level: distinct per texel and level. */
    static byte[] levelPixels(int level) {
        int size = Math.max(1, SIZE >> level);
        byte[] px = new byte[size * size * 4];
        for (int i = 0; i < size * size; i++) {
            px[i * 4] = (byte) (40 * (i % size) + 10);
            px[i * 4 + 1] = (byte) (40 * (i / size) + 20);
            px[i * 4 + 2] = (byte) (80 * level + 30);
            px[i * 4 + 3] = (byte) 255;
        }
        return px;
    }

    /** A finite IEEE half-precision value. */
    static float half(short h) {
        int exponent = (h >> 10) & 0x1F, mantissa = h & 0x3FF;
        float v = exponent == 0 ? mantissa / 1024.0F / 16384.0F : (1 + mantissa / 1024.0F) * (float) Math.pow(2, exponent - 15);
        return (h & 0x8000) != 0 ? -v : v;
    }

    public static Result run() {
        Device device = Device.create(null);
        FrameManager frames = new FrameManager(device);
        ResourceManager resources = new ResourceManager(device, frames);
        PipelineStore pipelines = new PipelineStore(device);
        FullscreenPass fullscreen = new FullscreenPass(device);
        MovedSamplerConversion conversion = new MovedSamplerConversion(frames, pipelines, fullscreen);
        MovedSamplerCopies copies = new MovedSamplerCopies(device, frames, resources, conversion);
        ContextState state = new ContextState();
        try {
            // A mipmapped RGBA8 texture that shaders sample, with each level uploaded.
            int texture = resources.createTexture(new ResourceManager.TextureMeta(GL11.GL_TEXTURE_2D, SIZE, SIZE, 1, LEVELS,
                SDL_GPU_TEXTUREUSAGE_SAMPLER, SDL_GPU_TEXTUREFORMAT_R8G8B8A8_UNORM));
            long source = resources.getTextureHandle(texture);
            byte[][] levels = new byte[LEVELS][];
            for (int l = 0; l < LEVELS; l++) resources.upload(texture, l, ByteBuffer.allocateDirect((levels[l] = levelPixels(l)).length).put(levels[l]).flip());

            // Every mip converted to RGBA16F.
            int target = resources.createTexture(new ResourceManager.TextureMeta(GL11.GL_TEXTURE_2D, SIZE, SIZE, 1, LEVELS,
                SDL_GPU_TEXTUREUSAGE_SAMPLER | SDL_GPU_TEXTUREUSAGE_COLOR_TARGET, SDL_GPU_TEXTUREFORMAT_R16G16B16A16_FLOAT));
            frames.beginFrame();
            if (!conversion.convert(state, source, resources.getTextureHandle(target), SDL_GPU_TEXTUREFORMAT_R16G16B16A16_FLOAT, SIZE, SIZE, LEVELS)) {
                throw new IllegalStateException("conversion recorded nothing");
            }
            frames.endFrame();
            float[][] converted = new float[LEVELS][];
            for (int l = 0; l < LEVELS; l++) {
                int size = Math.max(1, SIZE >> l);
                var halves = resources.download(resources.getTextureHandle(target), l, size, size, 8).asShortBuffer();
                converted[l] = new float[halves.remaining()];
                for (int i = 0; i < converted[l].length; i++) converted[l][i] = half(halves.get(i));
            }

            // A linked program with one sampler past the slots: the rewrite moves it to a texture slot, and it reads
            // the texture bound on its unit. Within the slots nothing moves.
            var program = program(SamplerOverflow.SAMPLER_SLOTS + 1);
            var withinBudget = program(SamplerOverflow.SAMPLER_SLOTS);
            state.bindTexture(samplerUniforms(SamplerOverflow.SAMPLER_SLOTS + 1).indexOf("noisetex"), texture);
            state.boundProgramObj = program;
            var reader = fullscreen.fragmentFromSource("moved_sampler_reader",
                String.format(MOVED_SAMPLER_READER, SamplerOverflow.PREFIX + program.movedSamplers.get(0)), 0);
            int output = resources.createTexture(new ResourceManager.TextureMeta(GL11.GL_TEXTURE_2D, SIZE, SIZE, 1, 1,
                SDL_GPU_TEXTUREUSAGE_COLOR_TARGET, SDL_GPU_TEXTUREFORMAT_R8G8B8A8_UNORM));
            frames.beginFrame();
            copies.prepare(state, frames.frame(), false);
            long copy = copies.textureFor(source, texture);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                var color = SDL_GPUColorTargetDescription.calloc(1, stack).format(SDL_GPU_TEXTUREFORMAT_R8G8B8A8_UNORM);
                long pipeline = pipelines.getOrBuild(1L, () -> fullscreen.createPipeline(pipelines, stack, reader.shader(), color, 1,
                    SDL_GPUDepthStencilState.calloc(stack).compare_op(SDL_GPU_COMPAREOP_ALWAYS), 0, "moved-sampler reader"));
                var targetInfo = SDL_GPUColorTargetInfo.calloc(1, stack).texture(resources.getTextureHandle(output))
                    .load_op(SDL_GPU_LOADOP_CLEAR).store_op(SDL_GPU_STOREOP_STORE);
                long pass = frames.beginRenderPass(targetInfo, null);
                SDLGPU.SDL_BindGPUGraphicsPipeline(pass, pipeline);
                FullscreenPass.setViewport(pass, state, SIZE, SIZE, 0.0F);
                FullscreenPass.setScissor(pass, state, 0, 0, SIZE, SIZE);
                SDLGPU.SDL_BindGPUFragmentStorageTextures(pass, 0, stack.pointers(copy));
                SDLGPU.SDL_DrawGPUPrimitives(pass, 3, 1, 0, 0);
            }
            frames.endFrame();
            byte[] drawn = new byte[SIZE * SIZE * 4];
            resources.download(resources.getTextureHandle(output), 0, SIZE, SIZE, 4).get(drawn);
            int withCopy = resources.liveTextures();

            // The source is deleted: its copy goes after the frame.
            copies.releaseCopyOf(source);
            frames.beginFrame();
            frames.endFrame();
            fullscreen.release(reader);
            return new Result(device.driver, device.name, device.maxStorageBufferBytes, levels, converted, program.movedSamplers,
                withinBudget.movedSamplers, source, copy, drawn, withCopy, resources.liveTextures());
        } finally {
            copies.releaseAll();
            pipelines.releaseAll();
            fullscreen.release();
            device.destroy();
        }
    }

    private static String rgba(byte[] texels, int texel) {
        int[] c = new int[4];
        for (int i = 0; i < 4; i++) c[i] = Byte.toUnsignedInt(texels[texel * 4 + i]);
        return Arrays.toString(c);
    }

    public static void main(String[] args) {
        Result r = run();
        System.out.println("device: " + r.deviceName() + " (" + r.driver() + "), storage buffer limit " + r.storageLimit() + " bytes");
        for (int l = 0; l < LEVELS; l++) {
            System.out.println("mip " + l + ": RGBA8 texel 0 " + rgba(r.levels()[l], 0)
                + " -> RGBA16F " + Arrays.toString(Arrays.copyOf(r.converted()[l], 4)));
        }
        System.out.println("sampler overflow: " + (SamplerOverflow.SAMPLER_SLOTS + 1) + " samplers move " + r.moved()
            + ", " + SamplerOverflow.SAMPLER_SLOTS + " samplers move " + r.movedWithinBudget());
        System.out.println("moved sampler bound to copy " + r.copy() + " (source " + r.source() + "), drawn texel 0 "
            + rgba(r.drawn(), 0) + ", texel 5 " + rgba(r.drawn(), 5) + " (source: " + rgba(r.levels()[0], 0) + ", " + rgba(r.levels()[0], 5) + ")");
        System.out.println("SDL textures: " + r.texturesWithCopy() + " with the copy, " + r.texturesAfterFree() + " after freeing it");
    }
}
