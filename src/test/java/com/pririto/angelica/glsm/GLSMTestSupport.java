/*
 * Test fixture that creates a GL context, starts the backend and the state manager on it, and
 * records every backend call. The real backend is wrapped in a dynamic proxy that logs each method
 * name into calls and then forwards the call, so tests can clear the list and check which GL calls
 * a GLSM operation made. close drops the backend and closes the context.
 */
package com.pririto.angelica.glsm;

import com.pririto.angelica.glsm.backend.BackendManager;
import com.pririto.angelica.glsm.backend.RenderBackend;
import com.pririto.angelica.testutil.GLTestContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A GL context with the state manager started on it, and the backend calls it makes. */
final class GLSMTestSupport implements AutoCloseable {
    final GLTestContext gl = new GLTestContext();
    final List<String> calls = new ArrayList<>();
    private final RenderBackend real;

    GLSMTestSupport() {
        // real is read from the field right after init, so the field is cleared first to keep a
        // previous proxy from being taken as the real backend.
        BackendManager.RENDER_BACKEND = null;
        BackendManager.init();
        real = BackendManager.RENDER_BACKEND;
        // The state manager starts before the proxy is installed, so its startup calls are not
        // logged.
        GLStateManager.init();
        BackendManager.RENDER_BACKEND = (RenderBackend) Proxy.newProxyInstance(RenderBackend.class.getClassLoader(),
                new Class<?>[] {RenderBackend.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    try {
                        return method.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so tests see the backend's own exception.
                        throw e.getCause();
                    }
                });
    }

    @Override
    public void close() {
        BackendManager.RENDER_BACKEND = null;
        gl.close();
    }
}
