// Plain stand-in for the host (Fabric loader): finds the mods and runs their entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.*;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import net.fabricmc.api.*;
import net.fabricmc.loader.api.*;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.*;
import net.minecraft.SharedConstants;

public final class FabricLoaderImpl implements FabricLoader {
    public static final String VERSION = "0.18.4";
    private static volatile FabricLoaderImpl instance;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<Mod> jarMods = new ArrayList<>();
    private ClassLoader classLoader;

    private FabricLoaderImpl(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoaderImpl getInstance() {
        if (instance == null) throw new IllegalStateException("The Fabric loader is not booted");
        return instance;
    }

    /**
     * Loads the built-in mods and each mods/*.jar of the game dir holding a fabric.mod.json, then runs the
     * "preLaunch", "main" and (for a client) "client" entrypoints. Once per JVM.
     */
    public static synchronized FabricLoaderImpl boot(Path gameDir, boolean client) throws IOException, ReflectiveOperationException {
        if (instance != null) throw new IllegalStateException("The Fabric loader is already booted");
        FabricLoaderImpl loader = new FabricLoaderImpl(gameDir);
        loader.load();
        instance = loader;
        loader.entrypoints("preLaunch", PreLaunchEntrypoint.class).forEach(PreLaunchEntrypoint::onPreLaunch);
        loader.entrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        if (client) loader.entrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        return loader;
    }

    private void load() throws IOException {
        Path gameCode;
        try {
            gameCode = Path.of(SharedConstants.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        mods.add(new Mod("java", System.getProperty("java.specification.version"), ModOrigin.Kind.UNKNOWN, List.of(), null, null));
        mods.add(new Mod("minecraft", SharedConstants.getCurrentVersion().id(), ModOrigin.Kind.PATH, List.of(gameCode), null, null));
        mods.add(new Mod("fabricloader", VERSION, ModOrigin.Kind.PATH, List.of(gameCode), null, null));
        List<Path> jars = List.of();
        if (Files.isDirectory(gameDir.resolve("mods"))) {
            try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
                jars = files.filter(p -> p.toString().endsWith(".jar") && Files.isRegularFile(p)).sorted().toList();
            }
        }
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) {
            FileSystem fs = FileSystems.newFileSystem(jar);
            Path json = fs.getPath("/fabric.mod.json");
            if (!Files.exists(json)) {
                fs.close();
                continue;
            }
            JsonObject meta = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            Path path = jar.toAbsolutePath().normalize();
            // The Fabric loader also reads depends entries and nested jars and rejects duplicate
            // ids; this stub does none of these, so a second jar with the same id is added too and
            // getModContainer finds the first.
            Mod mod = new Mod(meta.get("id").getAsString(), meta.get("version").getAsString(), ModOrigin.Kind.PATH, List.of(path), fs.getPath("/"), meta);
            mods.add(mod);
            jarMods.add(mod);
            urls.add(path.toUri().toURL());
        }
        classLoader = new URLClassLoader("mods", urls.toArray(URL[]::new), FabricLoaderImpl.class.getClassLoader());
    }

    /** The entrypoint objects of this key ("value" of an object entry, or the class name), each made with its no-arg constructor. */
    private <T> List<T> entrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> list = new ArrayList<>();
        for (Mod mod : jarMods) {
            JsonObject all = mod.meta().getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement entry : all.getAsJsonArray(key)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                // The Fabric loader's default adapter also accepts Class::member entries; here the
                // whole string goes to Class.forName, so such an entry throws
                // ClassNotFoundException.
                list.add(type.cast(Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance()));
            }
        }
        return list;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableList(mods);
    }

    /** One mod: its container, metadata, version and origin at once; root is the jar's zip file system root. */
    private record Mod(String id, String version, Kind kind, List<Path> paths, Path root, JsonObject meta)
            implements ModContainer, ModMetadata, Version, ModOrigin {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public Optional<Path> findPath(String file) {
            return root == null ? Optional.empty() : Optional.of(root.resolve(file)).filter(Files::exists);
        }

        @Override
        public List<Path> getRootPaths() {
            // Built-in entries have no root, so the minecraft container gives an empty findPath
            // and getRootPaths here, unlike the Fabric loader, which roots it at the game jar.
            return root == null ? List.of() : List.of(root);
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }

        @Override
        public Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            return paths;
        }

        @Override
        public String getParentModId() {
            return null;
        }
    }
}
