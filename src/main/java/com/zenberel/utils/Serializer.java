/*
 * Converts Serializable objects to and from byte arrays and app-private files using Java object
 * streams. The byte-array pair wraps any failure in the unchecked SerializationException. The file
 * pair only logs failures: a failed save is silent and a failed restore returns null. Files live
 * in the context's files directory under the given name plus ".data", so saving and restoring must
 * use the same name, and saving null deletes that file.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Универсальные методы сериализации и десериализации
 **/
public abstract class Serializer {

    /**
     * Any exception, including NotSerializableException for an object graph with a
     * non-serializable field, is rethrown as SerializationException, so callers handle no checked
     * exception.
     */
    public static byte [] serialize (final Serializable object) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutput o = new ObjectOutputStream (baos);
            o.writeObject(object);
            byte [] result = baos.toByteArray();
            o.close();
            baos.close();
            return result;
        } catch (final Exception ex) {
            throw new SerializationException(ex);
        }
    }

    /**
     * The cast to T is unchecked because of erasure, so bytes holding another type fail with
     * ClassCastException only where the caller assigns the result. Null or malformed bytes throw
     * inside the try and are wrapped in SerializationException.
     */
    public static <T extends Serializable> T deserialize(final  byte[] bytes){
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            final ObjectInput oi = new ObjectInputStream(bais);
            final T obj = (T) oi.readObject();
            bais.close();
            oi.close();
            return obj;
        } catch (final Exception ex) {
            throw new SerializationException(ex);
        }
    }

    /**
     * Сериализуем список объектов и сохраняем сериализованный список в файле с указанным именем.
     * Если список равен NULL то файл удаляется.
     * @param collection - список объектов для сериализации
     * @param filename - имя файла, в котором будет хранится сериализованный список
     */
    public static void serializeToFile(final Context context, final Serializable collection, final String filename){
        // Passing null removes the stored file instead of writing it, so a later restoreFromFile
        // with the same name finds no file and returns null.
        if (collection == null){
            getStorageFile(context, filename).delete();
        }else{
            ObjectOutputStream objectOutputStream = null;
            OutputStream outputStream = null;
            try {
                // Opening the FileOutputStream replaces any previous content of the file. An
                // IOException while opening or writing is only logged, so the caller cannot tell
                // that the save failed.
                outputStream = new BufferedOutputStream(new FileOutputStream(getStorageFile(context, filename)));
                objectOutputStream = new ObjectOutputStream(outputStream);
                objectOutputStream.writeObject(collection);
            } catch (final IOException e) {
                Log.e("Cannot serialize object: " + filename, e);
            } finally {
                try {
                    // If the FileOutputStream constructor or the stream header write throws, a
                    // stream may still be null, so each one is closed only when it was opened.
                    if (outputStream != null) outputStream.close();
                    if (objectOutputStream != null) objectOutputStream.close();
                }catch (final IOException ex){}
            }
        }
    }

    /**
     * Восстналиваемм список объектов из сериализованного списка, хранимого в файле
     */
    public static Serializable restoreFromFile(final Context context, final String  filename) {
        // A missing file returns null. A read failure, such as ClassNotFoundException, is logged
        // and returns null in the same way.
        final File file = getStorageFile(context, filename);
        if (!file.exists()){
            return null;
        }
        Serializable object = null;
        BufferedInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            objectInputStream = new ObjectInputStream(inputStream);
            object = (Serializable)objectInputStream.readObject();
        } catch (final Exception ex) {
            Log.e("Cannot restore serialized object: " + filename, ex);
        } finally {
            try {
                inputStream.close();
                objectInputStream.close();
            }catch (final Exception ex){}
        }
        return object;
    }

    /**
     * Unchecked wrapper thrown by serialize and deserialize that keeps the original exception as
     * its cause.
     */
    public static class SerializationException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public SerializationException(final Throwable cause) {
            super(cause);
        }
    }
    /**
     * Возвращает файл для хранения сериализованных данных
     */
    private static File getStorageFile(final Context context, final String filename) {
        // Example: filename "cart" maps to <filesDir>/cart.data.
        return new File(context.getFilesDir(), filename + ".data");
    }
}
