package org.mibevia.embeddium.impl.gl.shader;

/** What a program's interface factory receives once the program has linked. */
public interface ShaderBindingContext {
}
