package com.pririto.angelica.glsm.redirect;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * A rewriter inspects the call-site instruction sequence, replaces
 * {@code call} with the equivalent call sequence, and returns a label of the
 * new target, or null to leave the instruction untouched.
 */
public interface LegacyRewriter {

    String rewrite(InsnList insns, MethodInsnNode call);
}
