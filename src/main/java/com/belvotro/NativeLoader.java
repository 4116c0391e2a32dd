/*
 * Loads the JNI library once per class loader. It picks a resource directory and file name from
 * os.name and os.arch, copies that resource from the classpath into a new temporary directory, and
 * passes the copy's absolute path to System.load. An unsupported platform, a missing resource or a
 * failed copy surfaces as BelvoTroException.
 */
package com.belvotro;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

final class NativeLoader {

    /**
     * Volatile so that the unlocked fast-path check sees a true written by another thread inside
     * the lock.
     */
    private static volatile boolean loaded;

    private NativeLoader() {
    }

    static void load() {
        if (loaded) return;

        synchronized (NativeLoader.class) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (loaded) return;

            Platform platform = resolvePlatform();
            String resourcePath = "/native/" + platform.directory + "/" + platform.libraryName;
            Path extracted = extract(resourcePath, platform.libraryName);
            System.load(extracted.toAbsolutePath().toString());

            // Set only after System.load returns, so a failure leaves it false and a later call
            // tries again.
            loaded = true;
        }
    }

    static Platform resolvePlatform() {
        // Both default to an empty string when unset, which matches no OS branch and ends at the
        // Unsupported OS error.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        // Linux aarch64/arm64 maps to linux-aarch64; any other "64" arch on Windows or Linux maps
        // to x86_64.
        if (os.contains("win")) {
            if (arch.contains("64")) {
                return new Platform("windows-x86_64", "data_morph_jni.dll");
            }
            throw new BelvoTroException("Unsupported Windows architecture: " + arch);
        }

        if (os.contains("linux")) {
            // This exact check must come before the contains("64") test, since "aarch64" also
            // contains 64.
            if (arch.equals("aarch64") || arch.equals("arm64")) {
                return new Platform("linux-aarch64", "libdata_morph_jni.so");
            }
            if (arch.contains("64")) {
                return new Platform("linux-x86_64", "libdata_morph_jni.so");
            }
            throw new BelvoTroException("Unsupported Linux architecture: " + arch);
        }

        if (os.contains("mac") || os.contains("darwin")) {
            if (arch.equals("aarch64") || arch.equals("arm64")) {
                return new Platform("darwin-aarch64", "libdata_morph_jni.dylib");
            }
            if (arch.equals("x86_64") || arch.equals("amd64")) {
                return new Platform("darwin-x86_64", "libdata_morph_jni.dylib");
            }
            throw new BelvoTroException("Unsupported macOS architecture: " + arch);
        }

        throw new BelvoTroException("Unsupported OS: " + os + " (arch=" + arch + ")");
    }

    private static Path extract(String resourcePath, String libName) {
        try (InputStream in = NativeLoader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new BelvoTroException("Native library not found in resources: " + resourcePath);
            }

            // A new, uniquely named directory is made on each load. deleteOnExit hooks run in
            // reverse order of registration, so the file, registered second, is deleted first and
            // the directory is empty when its turn comes.
            Path tempDir = Files.createTempDirectory("belvotro-native");
            tempDir.toFile().deleteOnExit();
            Path out = tempDir.resolve(libName);

            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            out.toFile().deleteOnExit();
            return out;
        } catch (IOException ex) {
            throw new BelvoTroException("Failed to extract native library: " + resourcePath, ex);
        }
    }

    static final class Platform {
        private final String directory;
        private final String libraryName;

        Platform(String directory, String libraryName) {
            this.directory = directory;
            this.libraryName = libraryName;
        }
    }
}
