/*
 * Base class holding one GL handle, with Integer.MIN_VALUE marking a handle that was never set or
 * was already deleted.
 */
package org.mibevia.embeddium.impl.gl;

/** A GL object named by one int handle; {@link #delete()} frees it once. */
public abstract class GlObject {
    private static final int INVALID_HANDLE = Integer.MIN_VALUE;

    private int handle = INVALID_HANDLE;

    protected final void setHandle(int handle) {
        this.handle = handle;
    }

    public final int handle() {
        // Reading the handle before setHandle or after delete throws, so a stale name is never
        // passed to GL.
        if (this.handle == INVALID_HANDLE) {
            throw new IllegalStateException("Handle is not valid");
        }
        return this.handle;
    }

    protected abstract void destroyInternal();

    public void delete() {
        // A second delete does nothing, so destroyInternal runs at most once per handle set.
        if (this.handle != INVALID_HANDLE) {
            this.destroyInternal();
            this.handle = INVALID_HANDLE;
        }
    }
}
