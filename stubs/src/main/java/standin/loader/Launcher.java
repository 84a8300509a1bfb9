// Stand-in for Fabric Loader's launch: applies the mixin configs that each fabric.mod.json on the class path names to
// the game's classes as they load, and runs a main class inside that class loader (see README: stand-ins).
package standin.loader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static TransformingLoader loader;

    private Launcher() {
    }

    /** Runs {@code args[0]}'s {@code main} with the remaining arguments. */
    public static void main(String[] args) throws Throwable {
        call(args[0], "main", (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Runs the static method of that name and parameter count in the named class, loaded with the mixins applied,
     * and returns its result; what it throws is thrown here.
     */
    public static Object call(String className, String method, Object... args) throws Throwable {
        for (Method candidate : Class.forName(className, true, loader()).getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                candidate.setAccessible(true);
                try {
                    return candidate.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** The class loader the game runs in, made and handed to Mixin on first use. */
    static synchronized TransformingLoader loader() {
        if (loader == null) {
            try {
                boot();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return loader;
    }

    private static void boot() throws IOException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++)
            urls[i] = Path.of(entries[i]).toUri().toURL();
        loader = new TransformingLoader(urls, Launcher.class.getClassLoader());

        System.setProperty("mixin.service", StandInService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (URL mod : Collections.list(loader.findResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                JsonArray mixins = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("mixins");
                for (JsonElement config : mixins == null ? new JsonArray() : mixins)
                    Mixins.addConfiguration(config.isJsonObject()
                            ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        StandInService service = (StandInService) MixinService.getService();
        service.begin(MixinEnvironment.Phase.DEFAULT);
        loader.transformer = service.transformer();
    }
}
