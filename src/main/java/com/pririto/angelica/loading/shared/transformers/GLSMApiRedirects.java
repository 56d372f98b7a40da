package com.pririto.angelica.loading.shared.transformers;

import com.pririto.angelica.glsm.redirect.LegacyRewriter;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Rewrites call sites that target Angelica's GLSM internals into the equivalent call against the public
 * {@code com.pririto.angelica.api.glstate} surface.
 *
 * <p>Rewrites:
 * <ul>
 *   <li>{@code getFogState().getFogColorBuffer()} -&gt;
 *       {@code GLState.getFogColor(FloatBuffer)}. A 3-element buffer is allocated via
 *       {@code FloatBuffer.allocate(int)}, passed to {@code GLState.getFogColor(FloatBuffer)} and left on the
 *       stack as the result.</li>
 *   <li>{@code getFogColor()} returning a {@code Vector3d} -&gt;
 *       {@code GLState.getFogColor(Vector3d)}, called with a freshly constructed {@code Vector3d}.</li>
 * </ul>
 *
 * <p>Only INVOKESTATIC calls are matched.
 */
public final class GLSMApiRedirects implements LegacyRewriter {

    public static final GLSMApiRedirects INSTANCE = new GLSMApiRedirects();

    private static final String GL_STATE = "com/pririto/angelica/api/glstate/GLState";
    private static final String FOG_STATE_STACK = "com/pririto/angelica/glsm/stacks/FogStateStack";
    private static final String VECTOR3D = "org/joml/Vector3d";

    private GLSMApiRedirects() {}

    @Override
    public String rewrite(InsnList instructions, MethodInsnNode target) {
        // Returning null means this rewriter left the call alone.
        if (target.getOpcode() != Opcodes.INVOKESTATIC) return null;

        // Only the name and descriptor are checked here. The owner of getFogState is not checked.
        if (target.name.equals("getFogState")
            && target.desc.equals("()L" + FOG_STATE_STACK + ";")) {
            // The next real instruction skips labels, line numbers and frames, so debug info
            // between the two calls does not block the match.
            final AbstractInsnNode next = nextReal(target);
            if (next instanceof MethodInsnNode mn
                && mn.getOpcode() == Opcodes.INVOKEVIRTUAL
                && mn.owner.equals(FOG_STATE_STACK)
                && mn.name.equals("getFogColorBuffer")
                && mn.desc.equals("()Ljava/nio/FloatBuffer;")) {
                // Allocate a 3-element buffer, keep a copy on the stack as the call's return value, and
                // pass the other to GLState.getFogColor(FloatBuffer).
                final InsnList replacement = new InsnList();
                // The original pair leaves one FloatBuffer on the stack. This sequence also leaves
                // one: allocate(3), DUP, then the void getFogColor takes one copy.
                replacement.add(new InsnNode(Opcodes.ICONST_3));
                replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "java/nio/FloatBuffer",
                    "allocate", "(I)Ljava/nio/FloatBuffer;", false));
                replacement.add(new InsnNode(Opcodes.DUP));
                replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, GL_STATE, "getFogColor",
                    "(Ljava/nio/FloatBuffer;)V", false));
                // The replacement is inserted before target is removed, so it lands where the pair
                // stood. The getFogColorBuffer call is removed as well.
                instructions.insertBefore(target, replacement);
                instructions.remove(target);
                instructions.remove(next);
                return "com.pririto.angelica.api.glstate.GLState.getFogColor(FloatBuffer)";
            }
            // A getFogState call without a following getFogColorBuffer is left as it is.
            return null;
        }

        if (target.name.equals("getFogColor")
            && target.desc.equals("()L" + VECTOR3D + ";")) {
            // Caller wants a Vector3d out. Construct one and pass it to GLState.getFogColor(Vector3d),
            // whose returned Vector3d replaces the original result.
            final InsnList replacement = new InsnList();
            // NEW, DUP and the constructor call leave one initialized Vector3d. getFogColor
            // consumes it and returns a Vector3d, so the stack ends one deep, as it did after the
            // original call.
            replacement.add(new TypeInsnNode(Opcodes.NEW, VECTOR3D));
            replacement.add(new InsnNode(Opcodes.DUP));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, VECTOR3D, "<init>", "()V", false));
            replacement.add(new MethodInsnNode(Opcodes.INVOKESTATIC, GL_STATE, "getFogColor",
                "(L" + VECTOR3D + ";)L" + VECTOR3D + ";", false));
            instructions.insertBefore(target, replacement);
            instructions.remove(target);
            return "com.pririto.angelica.api.glstate.GLState.getFogColor(Vector3d)";
        }

        return null;
    }

    /**
     * ASM pseudo-instructions have opcode -1. Returns null at the end of the list, which the
     * instanceof check rejects.
     */
    private static AbstractInsnNode nextReal(AbstractInsnNode insn) {
        AbstractInsnNode n = insn.getNext();
        while (n != null && n.getOpcode() < 0) n = n.getNext();
        return n;
    }
}
