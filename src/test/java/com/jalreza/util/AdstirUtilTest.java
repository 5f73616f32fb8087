/*
 * Runs under Robolectric to check AdstirUtil's URI encoding against JavaScript's
 * encodeURIComponent, and that getUIID keeps its id in a file that outlives the cached value.
 */
package com.jalreza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdstirUtilTest {

	@Test
	public void encodesAsJavaScriptsEncodeURIComponent() {
		// é becomes its UTF-8 bytes %C3%A9 and + becomes %2B, while ( ) ' ! ~ * stay unescaped.
		assertEquals("a%20b(c)'!~*%2B%C3%A9%2F%26%3D", AdstirUtil.encodeURIComponent("a b(c)'!~*+é/&="));
	}

	@Test
	public void installIdIsKeptInTheFilesDir() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(AdstirUtil.class, "sID", null);
		String id = AdstirUtil.getUIID(context);
		assertNotNull(id);
		assertEquals(id, new String(Files.readAllBytes(new File(context.getFilesDir(), "ADSTIR_UIID").toPath())));

		// With the cached sID cleared again, the second call is expected to give back the same id
		// that was written to the file.
		ReflectionHelpers.setStaticField(AdstirUtil.class, "sID", null);
		assertEquals(id, AdstirUtil.getUIID(context));
	}
}
