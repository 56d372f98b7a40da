// Stand-in for the mod's SDL GPU shader manager: a program's link state, its fragment shader
// translated with the sampler-overflow rewrite, and its sampler uniforms set as glUniform1i would.
package com.pririto.angelica.sdlgpu.shader;

import com.pririto.angelica.glsm.shader.GlslVulkanPreprocess;
import com.pririto.angelica.glsm.shader.ShaderIndex;
import com.pririto.angelica.shadow.org.taumc.glsl.grammar.GLSLParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ShaderManager {
    private ShaderManager() {}

    public static final class ProgramObject {
        public boolean linked;
        public boolean hasReadMovedSamplers;
        /** Advances whenever a sampler uniform changes its unit. */
        public int samplerUnitsGeneration;
        public int[] vertexMovedSamplerUnits = new int[0];
        public int[] fragmentMovedSamplerUnits = new int[0];
        /** The fragment shader as translated. */
        public String fragmentSource;
        /** The pack's names of the fragment samplers the rewrite moved, in the order of their units. */
        public final List<String> movedSamplers = new ArrayList<>();
        /** Fragment sampler uniforms by the pack's names: the unit of each element. */
        private final Map<String, int[]> samplerUnits = new HashMap<>();

        /** Translates the GL fragment shader: excess samplers read only by fetch-style calls move to texture slots. */
        public void translateFragment(String glsl, String debugName) {
            var index = new ShaderIndex(glsl);
            var edits = new ArrayList<GlslVulkanPreprocess.Edit>();
            if (SamplerOverflow.collectEdits(index, TextureDeclarations.collect(index), Set.of(), debugName, edits)) {
                var sb = new StringBuilder(glsl);
                edits.stream().sorted(Comparator.comparingInt(GlslVulkanPreprocess.Edit::start).reversed())
                    .forEach(e -> sb.replace(e.start(), e.stop() + 1, e.text()));
                index = new ShaderIndex(glsl = sb.toString());
            }
            fragmentSource = glsl;
            for (var decl : TextureDeclarations.collect(index)) {
                for (var td : decl.declarators()) {
                    String name = td.IDENTIFIER().getText();
                    if (!decl.sampler() && !SamplerOverflow.isMoved(name)) continue;
                    var array = td.array_specifier() != null ? td.array_specifier()
                        : ((GLSLParser.Type_specifierContext) decl.type().getParent()).array_specifier();
                    samplerUnits.put(SamplerOverflow.originalName(name), new int[array == null ? 1 : Integer.parseInt(array.constant_expression(0).getText())]);
                    if (SamplerOverflow.isMoved(name)) movedSamplers.add(SamplerOverflow.originalName(name));
                }
            }
            fragmentMovedSamplerUnits = new int[movedSamplers.size()];
            hasReadMovedSamplers = !movedSamplers.isEmpty();
        }

        /** Points sampler uniform {@code name} (an array element as {@code name[i]}) at texture {@code unit}. */
        public void setSamplerUnit(String name, int unit) {
            int element = UniformNames.arrayIndex(name);
            String uniform = element < 0 ? name : name.substring(0, name.lastIndexOf('['));
            int[] units = samplerUnits.get(uniform);
            element = Math.max(element, 0);
            // An unknown name has no location, which glUniform1i ignores.
            if (units == null || element >= units.length || units[element] == unit) return;
            units[element] = unit;
            samplerUnitsGeneration++;
            int moved = movedSamplers.indexOf(uniform);
            if (moved >= 0) fragmentMovedSamplerUnits[moved] = unit;
        }
    }
}
