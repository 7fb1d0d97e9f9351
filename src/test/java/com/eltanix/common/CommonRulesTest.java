/*
 * Checks rules of the common classes: how Response derives its state and error string from a code
 * and a text, that SRResultList keeps the order of adding, and that QianyuLog stores entries only
 * in debug mode and trims to the newest text.
 */
package com.eltanix.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CommonRulesTest {

	@Test
	public void errStrMapsRecognitionCodesAndFailedTexts() {
		assertEquals("no error", new Response("0", null, null).getErrStr());
		for (String code : new String[] {"30001", "30002", "10009"}) {
			assertEquals(Common.srErrStr, new Response(code, null, null).getErrStr());
		}
		// Code 10002 gives srErrStr only for the text "Upload FAILED"; any other text comes back
		// as the error string.
		assertEquals(Common.srErrStr, new Response("10002", "Upload FAILED", null).getErrStr());
		assertEquals("server busy", new Response("10002", "server busy", null).getErrStr());
		assertEquals(SharedConstants.CALL_RET_VALUE_EXCEPTION_INT, new Response("oops", "x", null).getState());
	}

	@Test
	public void resultListKeepsTheOrderOfAdding() {
		SRResultList list = new SRResultList();
		list.removeLastItem();
		assertEquals(0, list.getSize());
		list.addList(new SRResult("7", "11", "first", 30));
		list.addList(new SRResult("7", "11", "second", 20));
		assertEquals(Arrays.asList("first", "second"), list.getStrings());
		assertArrayEquals(new int[] {30, 20}, list.getWeights());
		list.removeLastItem();
		assertArrayEquals(new String[] {"first"}, list.getStringArray());
	}

	@Test
	public void logStoresOnlyInDebugAndKeepsTheNewest() {
		Common.debugInfo = "";
		QianyuLog.addLog(CommonRulesTest.class, "test", "hidden");
		assertEquals("", QianyuLog.getLog());
		Common.debug = true;
		Common.maxLogSize = 100;
		try {
			for (int i = 0; i < 10; i++) {
				QianyuLog.addLog(CommonRulesTest.class, "test", "entry" + i);
			}
			// Ten entries run past 100 characters, so the log is cut to exactly 100, keeping its
			// end.
			assertEquals(100, QianyuLog.getLog().length());
			assertTrue(QianyuLog.getLog().endsWith("entry9\n"));
		} finally {
			Common.debug = false;
			Common.maxLogSize = 10000;
			Common.debugInfo = "";
		}
	}
}
