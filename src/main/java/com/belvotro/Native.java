/*
 * JNI entry points. The static initializer runs NativeLoader.load(), so the library is loaded
 * before any native method is called.
 */
package com.belvotro;

final class Native {

    static {
        NativeLoader.load();
    }

    private Native() {
    }

    static native long createEngine();

    static native void destroyEngine(long handle);

    static native void clearCache(long handle);

    static native NativeTransformResultPayload transformRequest(long handle, String requestJson);

    static native String nativeVersion();
}
