/*
 * Tests the restricted deserialization behind Utils: model objects and common collections of boxed
 * values must survive a write and a read, while other classes are refused. Reads go through Utils
 * from disk or from byte arrays, and SecureObjectInputStream is also used directly. This way both
 * the wrapping exceptions and the underlying InvalidClassException are checked.
 */
package com.norvatia.ml.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.clustering.constream.Constream;
import com.norvatia.ml.utils.MLException;
import com.norvatia.ml.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureObjectInputStreamTest {

	@TempDir
	Path dir;

	@Test
	void modelsComeBackWhole() throws Exception {
		// Priorities {1, 2, 1} and excluded field 0 are checked after reading, so they must be
		// kept with the model.
		Constream model = new Constream(0.5, 0.001, 20, new int[] {1, 2, 1}, List.of(0));
		// The two identical rows form cluster 1 with two records.
		model.cluster(List.of("u,GET,home", "u,GET,home", "v,POST,login"), ",");
		String path = dir.resolve("m").resolve("constream.ser").toString();
		Utils.writeObjectIntoDisk(model, path);

		Constream read = (Constream) Utils.readObjectFromDisk(path);
		assertEquals(model.getClusterTemplates(), read.getClusterTemplates());
		assertArrayEquals(new int[] {1, 2, 1}, read.getPriorities());
		assertEquals(List.of(0), read.getExcludeFields());
		assertEquals(2L, read.getClusterDetails(1L).getNoOfRecords());

		// bare file names are written in the working directory
		File bare = new File("bare-name.ser");
		try {
			Utils.writeObjectIntoDisk(model, bare.getName());
			assertEquals(2L, ((Constream) Utils.readObjectFromDisk(bare.getName())).getClusterDetails(1L).getNoOfRecords());
			assertTrue(bare.delete());
			Utils.writeListAsFile(List.of(1.5, 2.5), bare.getName());
			assertEquals(List.of(1.5, 2.5), Utils.convertFileToDoubleList(bare.getName()));
		} finally {
			bare.delete();
		}

		// Nested JDK collections from Arrays.asList, Map.of and Set.of holding Long, Float,
		// Character and Boolean values are expected to round-trip.
		Serializable collections = new ArrayList<Object>(List.of(Arrays.asList(1L, 2L), Map.of("k", 1.5f), Set.of('c', true)));
		assertEquals(collections, Utils.getDeserializedObject(Utils.getSerializedByteArray(collections)));
	}

	@Test
	void refusesClassesOutsideTheModels() throws Exception {
		// java.io.File is serializable but is not among the accepted classes.
		byte[] bytes = Utils.getSerializedByteArray(new File("x"));
		Path path = Files.write(dir.resolve("file.ser"), bytes);

		// From disk the refusal surfaces as MLException, and from bytes as SerializationException
		// wrapping InvalidClassException.
		assertThrows(MLException.class, () -> Utils.readObjectFromDisk(path.toString()));
		SerializationException refused = assertThrows(SerializationException.class, () -> Utils.getDeserializedObject(bytes));
		assertTrue(refused.getCause() instanceof InvalidClassException);
		ArrayList<Object> objects = new ArrayList<>();
		// An Object[] nested inside an accepted list is refused as well, so inner elements are
		// checked, not only the outer class.
		objects.add(new Object[] {1});
		assertThrows(SerializationException.class, () -> Utils.getDeserializedObject(Utils.getSerializedByteArray(objects)));
		// Used directly, the stream throws InvalidClassException from readObject for
		// java.util.Date.
		assertThrows(InvalidClassException.class,
				() -> new SecureObjectInputStream(new ByteArrayInputStream(Utils.getSerializedByteArray(new java.util.Date())))
						.readObject());
	}
}
