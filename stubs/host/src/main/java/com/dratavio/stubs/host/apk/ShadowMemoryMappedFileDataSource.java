/*
 * Stands in for the host's memory-mapped APK reader (android.util.apk.MemoryMappedFileDataSource),
 * which the platform's APK signature check (schemes v2/v3) uses to digest the APK in chunks. The
 * host maps the file through a JDK-internal buffer class that code outside the JDK cannot reach on
 * the test JVM; this reads the same byte range with a positional file read and hands it to the same
 * digester, so the real signature and digest checks still run.
 */
package com.dratavio.stubs.host.apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    private FileDescriptor fd;
    private long filePosition;
    private long size;

    @Implementation
    protected void __constructor__(FileDescriptor fd, long filePosition, long size) {
        this.fd = fd;
        this.filePosition = filePosition;
        this.size = size;
    }

    @Implementation
    protected long size() {
        return size;
    }

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int length) throws Exception {
        if (offset < 0 || length < 0 || offset + length > size) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length + ", size " + size);
        }
        ByteBuffer chunk = ByteBuffer.allocate(length);
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (chunk.hasRemaining()) {
            if (channel.read(chunk, filePosition + offset + chunk.position()) < 0) throw new IOException("APK ended early");
        }
        chunk.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, digester.getClass().getClassLoader())
                .getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        try {
            consume.invoke(digester, chunk);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
