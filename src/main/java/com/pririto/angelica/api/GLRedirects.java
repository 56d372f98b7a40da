package com.pririto.angelica.api;

import com.pririto.angelica.glsm.redirect.GLSMRedirectTransformer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Redirects of GL calls that other mods make outside compiled bytecode. */
public final class GLRedirects {
    /** {@code GL11.glEnable(}, {@code org.lwjgl.opengl.GL14.glBlendFuncSeparate(}, {@code Packages.org.lwjgl.opengl.GL11.glColor4f (} ... */
    private static final Pattern GL_CALL = Pattern.compile("(?:Packages\\.)?(?:org\\.lwjgl\\.opengl\\.)?\\bGL\\d\\dC?\\.(gl\\w+)(?=\\s*\\()");

    private GLRedirects() {}

    /** Rewrites the script's direct LWJGL GL calls to the GLSM class owning each call, so they pass the state cache. */
    public static String redirectScript(String script) {
        if (script == null) return null;
        final Matcher m = GL_CALL.matcher(script);
        final StringBuilder out = new StringBuilder(script.length() + 64);
        while (m.find()) {
            final String owner = GLSMRedirectTransformer.ownerOf(m.group(1));
            m.appendReplacement(out, owner == null ? "$0" : "Packages." + owner.replace('/', '.') + "." + m.group(1));
        }
        return m.appendTail(out).toString();
    }
}
