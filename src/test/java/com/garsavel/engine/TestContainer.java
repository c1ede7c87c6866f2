/*
 * Collects entries in memory, each written as the UTF-8 line name, tab, byte length, then the raw
 * bytes and a newline; write copies it all to a file. For example, add("word", "{}") appends
 * word\t2\n{}\n. The length counts bytes, so Chinese text declares more than its number of
 * characters.
 */
package com.garsavel.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 测试用：写出引擎替身（stubs/jni）读的明文容器，格式见 README。
 */
public class TestContainer {
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public TestContainer add(String name, byte[] data) {
        byte[] header = (name + "\t" + data.length + "\n").getBytes(StandardCharsets.UTF_8);
        mOut.write(header, 0, header.length);
        mOut.write(data, 0, data.length);
        mOut.write('\n');
        return this;
    }

    public TestContainer add(String name, Object text) {
        return add(name, String.valueOf(text).getBytes(StandardCharsets.UTF_8));
    }

    public File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            mOut.writeTo(out);
        }
        return file;
    }
}
