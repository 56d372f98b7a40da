package com.pririto.angelica.glsm.redirect;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * A rewriter inspects the call-site instruction sequence, patches
 * {@code call} in place to target a GLSM method, and returns the new method
 * descriptor, or null to leave the instruction untouched.
 */
public interface LegacyRewriter {

    String rewrite(InsnList insns, MethodInsnNode call);
}
