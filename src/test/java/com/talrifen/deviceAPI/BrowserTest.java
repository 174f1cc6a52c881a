package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** The URL opens in the external browser, by a request with or without a Browser object, and by execBrowser. */
public class BrowserTest extends DeviceApiTest {

	@Test
	public void opensTheUrl() throws Exception {
		exec("b0", "Browser", "open", "{\"url\":\"http://example.com/a\"}");
		assertEquals("http://example.com/a", started(Intent.ACTION_VIEW).getDataString());

		exec("b1", "Browser", "constructor", "{}");
		exec("b1", "Browser", "open", "{\"url\":\"http://example.com/b\"}");
		assertEquals("http://example.com/b", started(Intent.ACTION_VIEW).getDataString());

		engine("execBrowser", "http://example.com/c");
		assertEquals("http://example.com/c", started(Intent.ACTION_VIEW).getDataString());
	}
}
