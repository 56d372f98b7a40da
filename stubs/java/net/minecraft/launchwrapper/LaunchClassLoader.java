// Stand-in for LaunchWrapper's class loader: loads the game and mods from the class path, passing
// every class's bytes through the registered IClassTransformers.
package net.minecraft.launchwrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {
    static { ClassLoader.registerAsParallelCapable(); }

    private final List<IClassTransformer> transformers = new ArrayList<>();
    private final List<String> classLoaderExceptions = new ArrayList<>(List.of("java.", "javax.", "jdk.", "sun.",
        "com.sun.", "org.lwjgl.", "org.apache.logging.", "org.junit.", "net.minecraft.launchwrapper."));

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String transformerClassName) {
        try {
            transformers.add((IClassTransformer) loadClass(transformerClassName).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // A transformer that fails to load throws here; LaunchWrapper logs the error and goes
            // on without it.
            throw new IllegalStateException("Cannot register transformer " + transformerClassName, e);
        }
    }

    public List<IClassTransformer> getTransformers() {
        return transformers;
    }

    public void addClassLoaderExclusion(String prefix) {
        classLoaderExceptions.add(prefix);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : classLoaderExceptions) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        for (IClassTransformer transformer : transformers) {
            // Both names are the same here; LaunchWrapper passes as second the name mapped by its
            // renaming transformer, if one is registered.
            bytes = transformer.transform(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
