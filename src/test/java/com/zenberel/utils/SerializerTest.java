/*
 * Checks Serializer's byte and file round trips and the exception it raises on unreadable input.
 */
package com.zenberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The round trips that GameConfig and the cached lists rely on. */
@RunWith(RobolectricTestRunner.class)
public class SerializerTest {
    @Test
    public void bytesRoundTrip() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("east", "south"));
        ArrayList<String> back = Serializer.deserialize(Serializer.serialize(list));
        assertEquals(list, back);
    }

    @Test
    public void fileRoundTripAndNullForgetsTheStoredValue() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Integer> scores = new ArrayList<>(Arrays.asList(1, 2, 3));
        // Stored under the files directory as scores.data, the name checked below.
        Serializer.serializeToFile(context, scores, "scores");
        assertEquals(scores, Serializer.restoreFromFile(context, "scores"));

        // Serializing null removes the file instead of writing one, so a later restore returns
        // null.
        Serializer.serializeToFile(context, null, "scores");
        assertFalse(new File(context.getFilesDir(), "scores.data").exists());
        assertNull(Serializer.restoreFromFile(context, "scores"));
    }

    @Test(expected = Serializer.SerializationException.class)
    public void garbageBytesThrowTheUncheckedException() {
        // Three bytes that are not a serialized stream must raise SerializationException; the
        // method declares no throws clause, so the exception is unchecked.
        Serializer.deserialize(new byte[] {1, 2, 3});
    }
}
