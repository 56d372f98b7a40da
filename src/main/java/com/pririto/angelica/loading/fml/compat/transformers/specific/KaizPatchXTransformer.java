/*
 * Rewrites one class as it loads: in the class named by ANGELICA_COMPAT, it finds
 * transformScript(String)String and inserts a static GLRedirects.redirectScript call before each
 * ARETURN. Its returned script then passes through that call. Other classes, classes in which
 * ADOPTED finds redirectScript, and classes without that method come back unchanged. Rewritten
 * bytes are logged and passed, with the originals, to AngelicaClassDump.
 */
package com.pririto.angelica.loading.fml.compat.transformers.specific;

import com.gtnewhorizon.gtnhlib.asm.ClassConstantPoolParser;
import com.pririto.angelica.loading.AngelicaClientTweaker;
import com.pririto.angelica.loading.shared.AngelicaClassDump;

import net.minecraft.launchwrapper.IClassTransformer;

import org.spongepowered.asm.lib.ClassReader;
import org.spongepowered.asm.lib.ClassWriter;
import org.spongepowered.asm.lib.Opcodes;
import org.spongepowered.asm.lib.tree.AbstractInsnNode;
import org.spongepowered.asm.lib.tree.ClassNode;
import org.spongepowered.asm.lib.tree.MethodInsnNode;
import org.spongepowered.asm.lib.tree.MethodNode;

public class KaizPatchXTransformer implements IClassTransformer {

    private static final String ANGELICA_COMPAT = "jp.kaiz.kaizpatch.compat.AngelicaCompat";
    private static final String SCRIPT_DESC = "(Ljava/lang/String;)Ljava/lang/String;";
    private static final String GL_REDIRECTS = "com/pririto/angelica/api/GLRedirects";
    private static final String REDIRECT_SCRIPT = "redirectScript";
    private static final ClassConstantPoolParser ADOPTED = new ClassConstantPoolParser(REDIRECT_SCRIPT);

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // A null class body is passed through as null rather than parsed.
        if (basicClass == null) return null;
        // Matches on transformedName in dotted form, so the constant uses dots rather than
        // slashes.
        if (!transformedName.equals(ANGELICA_COMPAT)) return basicClass;
        // Idempotency: defer to a build of AngelicaCompat that already calls GLRedirects.redirectScript.
        if (ADOPTED.find(basicClass)) {
            AngelicaClientTweaker.LOGGER.info("[AngelicaCompat]Extra Transformers: KaizPatchXTransformer skipped, {} already calls GLRedirects.redirectScript", transformedName);
            return basicClass;
        }
        final ClassReader classReader = new ClassReader(basicClass);
        final ClassNode classNode = new ClassNode();
        classReader.accept(classNode, 0);

        MethodNode transformScript = null;
        for (final MethodNode method : classNode.methods) {
            if (method.name.equals("transformScript") && method.desc.equals(SCRIPT_DESC)) {
                transformScript = method;
                break;
            }
        }
        if (transformScript == null) {
            AngelicaClientTweaker.LOGGER.info("[AngelicaCompat]Extra Transformers: KaizPatchXTransformer found no transformScript in {}", transformedName);
            return basicClass;
        }
        // Pass every returned script through GLRedirects.redirectScript.
        for (final AbstractInsnNode insn : transformScript.instructions.toArray()) {
            // The call takes the String on the stack and pushes a String, so stack depth is
            // unchanged. Iterating a toArray snapshot keeps inserted nodes out of the loop; a
            // method with two returns gets exactly two calls.
            if (insn.getOpcode() == Opcodes.ARETURN) {
                transformScript.instructions.insertBefore(insn, new MethodInsnNode(Opcodes.INVOKESTATIC,
                    GL_REDIRECTS,
                    REDIRECT_SCRIPT,
                    SCRIPT_DESC,
                    false));
            }
        }

        // Flags of 0 skip recomputing max stack and frames, which the stack-neutral insertions
        // leave valid.
        final ClassWriter writer = new ClassWriter(0);
        classNode.accept(writer);
        final byte[] bytes = writer.toByteArray();
        AngelicaClientTweaker.LOGGER.info("[AngelicaCompat]Extra Transformers: Applied KaizPatchXTransformer");
        // Receives both the original and rewritten bytes.
        AngelicaClassDump.dumpClass(transformedName, basicClass, bytes, this);
        return bytes;
    }
}
