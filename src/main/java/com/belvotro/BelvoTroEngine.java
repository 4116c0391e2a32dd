package com.belvotro;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Owns one native engine handle; a handle value of 0 means the engine is closed or was never
 * created.
 */
public final class BelvoTroEngine implements AutoCloseable {

    private final AtomicLong handle;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public BelvoTroEngine() {
        // Zero from the native side is treated as a failed creation, so no engine is ever built
        // around a closed handle.
        long nativeHandle = callNative("Failed to create native engine", Native::createEngine);
        if (nativeHandle == 0) {
            throw new BelvoTroException("Failed to create native engine");
        }
        this.handle = new AtomicLong(nativeHandle);
    }

    public String nativeVersion() {
        // Does not check that the engine is open; it reads a library-wide value and needs no
        // handle.
        return callNative("Failed to read native BelvoTro version", Native::nativeVersion);
    }

    public void clearCache() {
        lock.readLock().lock();
        try {
            long nativeHandle = ensureOpen();
            runNative("Failed to clear native BelvoTro cache", () -> Native.clearCache(nativeHandle));
        } finally {
            lock.readLock().unlock();
        }
    }

    public TransformResult transform(TransformRequest request) {
        Objects.requireNonNull(request, "request is null");
        // The read lock keeps a concurrent close() from destroying the handle while the native
        // call is still running.
        NativeTransformResultPayload nativeResult;
        lock.readLock().lock();
        try {
            long nativeHandle = ensureOpen();
            String requestJson = NativeJson.serializeTransformRequest(request);
            nativeResult = callNative(
                "Failed to execute BelvoTro transform",
                () -> Native.transformRequest(nativeHandle, requestJson));
        } finally {
            lock.readLock().unlock();
        }

        // A null payload is rejected here because BelvoTroDocument would otherwise throw a less
        // descriptive error.
        if (nativeResult == null) {
            throw new BelvoTroException("Native transform returned null");
        }

        // Null native content becomes an empty array in the payload, but a null mime type still
        // makes this call throw.
        BelvoTroDocument output = BelvoTroDocument.fromBytes(
            nativeResult.content(),
            nativeResult.mimeType(),
            nativeResult.properties());
        return new TransformResult(output);
    }

    public BelvoTroDocument transformDocument(TransformRequest request) {
        return transform(request).output();
    }

    @Override
    public void close() {
        // getAndSet(0) makes close idempotent and thread-safe: only one caller gets the non-zero
        // handle and frees it, once the write lock shows no native call is using it.
        lock.writeLock().lock();
        try {
            long nativeHandle = handle.getAndSet(0);
            if (nativeHandle != 0) {
                Native.destroyEngine(nativeHandle);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private long ensureOpen() {
        long nativeHandle = handle.get();
        if (nativeHandle == 0) {
            throw new BelvoTroException("Engine is closed");
        }
        return nativeHandle;
    }

    /**
     * BelvoTroException passes through unchanged; other runtime exceptions are wrapped with the
     * message as context. Errors are not caught.
     */
    private static void runNative(String message, NativeRunnable runnable) {
        try {
            runnable.run();
        } catch (BelvoTroException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new BelvoTroException(message + ": " + error.getMessage(), error);
        }
    }

    private static <T> T callNative(String message, NativeSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (BelvoTroException error) {
            throw error;
        } catch (RuntimeException error) {
            throw new BelvoTroException(message + ": " + error.getMessage(), error);
        }
    }

    @FunctionalInterface
    private interface NativeRunnable {
        void run();
    }

    @FunctionalInterface
    private interface NativeSupplier<T> {
        T get();
    }
}
