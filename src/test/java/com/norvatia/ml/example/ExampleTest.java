/*
 * Runs the example program against a temporary directory while capturing standard output, then
 * checks its robust PCA and word occurrence lines and that the directory ends up with five
 * entries.
 */
package com.norvatia.ml.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleTest {

	@Test
	void printsTheResultOfEachEngine(@TempDir Path dir) throws Exception {
		// The original stream is restored in finally, so a failing main does not leave output
		// captured for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try {
			Example.main(new String[] {dir.toString()});
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("Robust PCA: [0]"), text);
		assertTrue(text.contains("Word occurrence: [true, true, false]"), text);
		try (var models = Files.list(dir)) {
			assertEquals(5, models.count());
		}
	}
}
