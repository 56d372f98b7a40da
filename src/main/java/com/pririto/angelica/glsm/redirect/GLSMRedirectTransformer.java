package com.pririto.angelica.glsm.redirect;

import com.gtnewhorizon.gtnhlib.asm.ClassConstantPoolParser;
import com.pririto.angelica.loading.shared.transformers.GLSMApiRedirects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.launchwrapper.IClassTransformer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Retargets static calls and field accesses on the old all-in-one {@code GLStateManager} surface to
 * the GLSM class that now owns the member. Call sites go through the {@link LegacyRewriter}s first;
 * a rewriter that returns non-null has replaced the call itself.
 */
public final class GLSMRedirectTransformer implements IClassTransformer {
    private static final Logger LOGGER = LogManager.getLogger("Angelica/GLSMRedirect");
    static final String LEGACY = "com/pririto/angelica/glsm/GLStateManager";
    private static final String GLSM = "com/pririto/angelica/glsm/";
    private static final Map<String, String> METHOD_OWNERS = index(GLSMOwners.METHODS);
    private static final Map<String, String> FIELD_OWNERS = index(GLSMOwners.FIELDS);
    private static final LegacyRewriter[] REWRITERS = {GLSMApiRedirects.INSTANCE};
    private static final ClassConstantPoolParser GLSM_REFS = new ClassConstantPoolParser(GLSM);

    private static Map<String, String> index(String[][] rows) {
        final Map<String, String> map = new HashMap<>();
        for (String[] row : rows) for (int i = 1; i < row.length; i++) map.put(row[i], row[0]);
        return map;
    }

    /** Internal name of the GLSM class declaring the method, or null when no GLSM class has it. */
    public static String ownerOf(String method) { return METHOD_OWNERS.get(method); }

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // The mod's own classes are written against the GLSM owners already.
        if (basicClass == null || transformedName.startsWith("com.pririto.angelica.") || !GLSM_REFS.find(basicClass)) return basicClass;
        final ClassNode classNode = new ClassNode();
        new ClassReader(basicClass).accept(classNode, 0);
        int changed = 0;
        for (MethodNode method : classNode.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKESTATIC && call.owner.startsWith(GLSM)) {
                    String label = null;
                    for (int i = 0; label == null && i < REWRITERS.length; i++) label = REWRITERS[i].rewrite(method.instructions, call);
                    if (label != null) {
                        LOGGER.debug("{}.{}: {}.{} -> {}", transformedName, method.name, call.owner, call.name, label);
                        changed++;
                    } else if (call.owner.equals(LEGACY) && METHOD_OWNERS.containsKey(call.name)) {
                        call.owner = METHOD_OWNERS.get(call.name);
                        changed++;
                    }
                } else if (insn instanceof FieldInsnNode field && field.owner.equals(LEGACY) && FIELD_OWNERS.containsKey(field.name)) {
                    field.owner = FIELD_OWNERS.get(field.name);
                    changed++;
                }
            }
        }
        if (changed == 0) return basicClass;
        // The fog-colour replacements need one more stack slot than the calls they replace.
        final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        classNode.accept(writer);
        LOGGER.debug("Redirected {} GLSM references in {}", changed, transformedName);
        return writer.toByteArray();
    }
}
