// Part of the Fabric Loader stand-in: loads the game's and the mods' classes itself, each through Mixin's
// transformer, and leaves the JDK and the libraries Mixin and the sound device share to its parent (see README).
package standin.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingLoader extends URLClassLoader {
    /** Set once Mixin is ready; until then classes load untransformed. */
    IMixinTransformer transformer;

    TransformingLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            // JDK classes lie in none of these URLs, so they go to the parent as well.
            URL url = type != null || shared(name) ? null : findResource(name.replace('.', '/') + ".class");
            if (type == null && url == null)
                return super.loadClass(name, resolve);
            if (type == null) {
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (transformer != null)
                    bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve)
                resolveClass(type);
            return type;
        }
    }

    private static boolean shared(String name) {
        return name.startsWith("java.") || name.startsWith("org.objectweb.asm.") || name.startsWith("com.google.")
                || name.startsWith("org.lwjgl.") || name.startsWith("standin.loader.")
                || name.startsWith("org.spongepowered.") && !name.startsWith("org.spongepowered.asm.synthetic.");
    }
}
