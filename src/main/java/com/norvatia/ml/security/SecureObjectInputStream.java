package com.norvatia.ml.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * ObjectInputStream that loads only the classes the library's stored models are made of: the
 * library's own classes, boxed primitives, strings, the java.util collections and maps that the
 * models hold, and arrays of primitives and of those types. Any other class is refused with
 * InvalidClassException before it is loaded.
 */
public class SecureObjectInputStream extends ObjectInputStream {

	private static final String LIBRARY_PACKAGE = "com.norvatia.ml.";

	/**
	 * Names must match exactly; subclasses are not covered. java.util.CollSer is the serial form
	 * of the List.of, Set.of and Map.of collections, and Arrays$ArrayList comes from
	 * Arrays.asList.
	 */
	private static final Set<String> ALLOWED_CLASSES = Set.of(
			"java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Short",
			"java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
			"java.lang.String", "java.lang.Number", "java.lang.Enum",
			"java.util.ArrayList", "java.util.LinkedList", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.TreeMap", "java.util.HashSet", "java.util.LinkedHashSet", "java.util.TreeSet",
			"java.util.Arrays$ArrayList", "java.util.CollSer");

	public SecureObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// The check runs before super.resolveClass, so a refused class is never loaded.
		if (!isAllowed(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "Class not allowed in a model");
		}
		return super.resolveClass(desc);
	}

	private static boolean isAllowed(String name) {
		// Array names look like "[I", "[[D" or "[Ljava.lang.String;".
		String component = name.replaceFirst("^\\[+", "");
		if (component.length() < name.length()) {
			// A single letter after the brackets is a primitive component type, as in "[I".
			if (component.length() == 1) {
				return "ZBCSIJFD".contains(component);
			}
			if (!component.startsWith("L") || !component.endsWith(";")) {
				return false;
			}
			component = component.substring(1, component.length() - 1);
		}
		// The trailing dot in the prefix keeps packages such as com.norvatia.mlx from matching,
		// while subpackages of com.norvatia.ml do match.
		return component.startsWith(LIBRARY_PACKAGE) || ALLOWED_CLASSES.contains(component);
	}
}
