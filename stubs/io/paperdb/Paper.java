/*
 * Stand-in for the Paper key-value store (io.paperdb), which is not served here: only the members
 * that the app calls. Each key is one file under <filesDir>/io.paperdb; the objects are encoded
 * with Kryo, so any stored object reads back.
 */
package io.paperdb;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Stores each value with Kryo, as the library does, but a missing init throws
 * IllegalStateException and a failed write or read throws RuntimeException, where the library
 * throws its own PaperDbException.
 */
public class Paper {
    private static Book sBook;

    public static void init(Context context) {
        sBook = new Book(new File(context.getFilesDir(), "io.paperdb"));
    }

    public static Book book() {
        if (sBook == null) throw new IllegalStateException("Paper.init(context) has not been called.");
        return sBook;
    }

    public static class Book {
        private final File mDir;
        private final Kryo mKryo = new Kryo();

        Book(File dir) {
            mDir = dir;
            mKryo.setRegistrationRequired(false);
            mKryo.setReferences(true);
            mKryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        }

        public synchronized <T> void write(String key, T value) {
            mDir.mkdirs();
            File file = new File(mDir, key + ".pt");
            File temp = new File(mDir, key + ".tmp");
            try (Output output = new Output(new FileOutputStream(temp))) {
                mKryo.writeClassAndObject(output, value);
            } catch (Exception e) {
                throw new RuntimeException("Paper could not write " + key, e);
            }
            if (!temp.renameTo(file)) throw new RuntimeException("Paper could not write " + key);
        }

        @SuppressWarnings("unchecked")
        public synchronized <T> T read(String key, T defaultValue) {
            File file = new File(mDir, key + ".pt");
            if (!file.exists()) return defaultValue;
            try (Input input = new Input(new FileInputStream(file))) {
                T value = (T) mKryo.readClassAndObject(input);
                return value == null ? defaultValue : value;
            } catch (Exception e) {
                throw new RuntimeException("Paper could not read " + key, e);
            }
        }
    }
}
