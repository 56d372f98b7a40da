package com.pririto.angelica.glsm.hooks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Override handlers and the state-change events the GL state manager posts. */
public final class GLSMHooks {
    public static DeferredBlendHandler blendHandler;
    public static DeferredAlphaHandler alphaHandler;
    public static DeferredDepthColorHandler depthColorHandler;

    public static final Channel<VanillaBlendChangeEvent> VANILLA_BLEND_CHANGE = new Channel<>();
    public static final Channel<BlendFuncChangeEvent> BLEND_FUNC_CHANGE = new Channel<>();
    public static final Channel<AlphaStateChangeEvent> ALPHA_STATE_CHANGE = new Channel<>();
    public static final VanillaBlendChangeEvent vanillaBlendChangeEvent = new VanillaBlendChangeEvent();
    public static final BlendFuncChangeEvent blendFuncChangeEvent = new BlendFuncChangeEvent();
    public static final AlphaStateChangeEvent alphaStateChangeEvent = new AlphaStateChangeEvent();

    private GLSMHooks() {}

    public static final class Channel<E> {
        private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

        public void register(Consumer<E> listener) {
            listeners.add(listener);
        }

        public boolean hasListeners() {
            return !listeners.isEmpty();
        }

        public void post(E event) {
            for (Consumer<E> l : listeners) l.accept(event);
        }
    }

    /** The effective vanilla blend enable or factors moved. */
    public static final class VanillaBlendChangeEvent {}

    /** The effective alpha test or function moved. */
    public static final class AlphaStateChangeEvent {}

    /** A blend func reached the backend: the caller's RGB factors and the emitted alpha factors. */
    public static final class BlendFuncChangeEvent {
        public int srcRgb, dstRgb, srcAlpha, dstAlpha;
    }
}
