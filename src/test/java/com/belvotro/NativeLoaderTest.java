/*
 * Checks the native library directory chosen for Linux on each architecture name, reading the
 * private directory field of the resolved platform by reflection. Both aarch64 and arm64 map to
 * linux-aarch64. The saved os.name and os.arch are restored in finally because these properties
 * are shared by the whole JVM.
 */
package com.belvotro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class NativeLoaderTest {

    @Test
    void linuxArmAndX86ResolveToTheirOwnDirectories() throws ReflectiveOperationException {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        Field directory = NativeLoader.Platform.class.getDeclaredField("directory");
        directory.setAccessible(true);
        try {
            System.setProperty("os.name", "Linux");
            for (String[] expected : new String[][] {{"aarch64", "linux-aarch64"}, {"arm64", "linux-aarch64"}, {"amd64", "linux-x86_64"}}) {
                System.setProperty("os.arch", expected[0]);
                assertEquals(expected[1], directory.get(NativeLoader.resolvePlatform()));
            }
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}
