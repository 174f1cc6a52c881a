package com.talrifen.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obtalor.ers.pentaone.AppStart;
import com.talrifen.plugin.TalrifenPluginUtils;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.view.webview.TalrifenWebView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The WebBrowser plugin and the VideoPlayer plugin, created by the engine and driven through TalrifenPluginUtils. */
@RunWith(RobolectricTestRunner.class)
public class PluginViewsTest {

	private static TalrifenPluginView plugin(String name, long handle) throws Exception {
		TalrifenLayout layout = WindowsTest.layout();
		TalrifenPluginView view = layout.createPluginView(name, handle, 1, new Rect(0, 0, 300, 200), layout.getMainView());
		assertSame(layout.getMainView().getRenderer().container, ((View) view).getParent());
		return view;
	}

	@Test
	public void webBrowserNavigatesAndReportsPages() throws Exception {
		TalrifenPluginView web = plugin("WebBrowser", 31);
		WebView webView = (WebView) ((ViewGroup) web).getChildAt(0);
		String page = AppStart.server().url() + "start_android.json";
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		AppStart.mark();
		assertEquals("true", TalrifenPluginUtils.callMethod(web, "Navigate", page, true));
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		AppStart.engine("SendWapperEvent 31 _on_plugin_event DocumentComplete " + page);
		AppStart.engine("SendWapperDeviceEvent LocationURL " + page);

		assertEquals("true", TalrifenPluginUtils.callMethod(web, "Navigate", AppStart.server().url() + "app.zip", true));
		// the history a WebView keeps of the two pages
		shadowOf(webView).pushEntryToHistory(page);
		shadowOf(webView).pushEntryToHistory(AppStart.server().url() + "app.zip");
		assertEquals("true", TalrifenPluginUtils.callMethod(web, "GoBack", null, true));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals("true", TalrifenPluginUtils.callMethod(web, "GoForward", null, true));
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		assertEquals("true", TalrifenPluginUtils.callMethod(web, "Refresh", null, true));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		TalrifenPluginUtils.callMethod(web, "Navigate", "javascript:document.title", true);
		assertEquals("javascript:document.title", shadowOf(webView).getLastEvaluatedJavascript());

		((TalrifenWebView.JavascriptInterfaceClass) shadowOf(webView).getJavascriptInterface("talrifen")).fireUserNotify("Orders");
		AppStart.engine("SendWapperEvent 31 _on_plugin_event TitleChange Orders");

		// a link to a page loads in place; a phone link goes to the dialler
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView, page));
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
		assertEquals(Uri.parse("tel:0212345678"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

		TalrifenPluginUtils.hideView(web);
		assertEquals(View.INVISIBLE, ((View) web).getVisibility());
		TalrifenPluginUtils.showView(web);
		assertEquals(View.VISIBLE, ((View) web).getVisibility());
	}

	@Test
	public void videoPlayerPlaysAndReportsItsState() throws Exception {
		String url = AppStart.server().url() + "video.mp4";
		Uri broken = Uri.parse(AppStart.server().url() + "broken.mp4");
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), broken), new IOException("no such video"));
		TalrifenPluginView video = plugin("VideoPlayer", 41);
		View surface = ((ViewGroup) video).getChildAt(0);
		String state = "SendWapperEvent 41 _on_plugin_event PlayStateChange ";

		AppStart.mark();
		TalrifenPluginUtils.setProperty(video, "URL", url, true);
		AppStart.engine(state + "10");
		assertEquals("true", TalrifenPluginUtils.callMethod(video, "play", "", true));
		AppStart.engine(state + "3");
		TalrifenPluginUtils.setProperty(video, "volume", "0.5", true);
		TalrifenPluginUtils.setProperty(video, "repeat", "true", true);
		MediaPlayer player = ReflectionHelpers.getField(surface, "mediaPlayer");
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
		assertTrue(player.isLooping());
		TalrifenPluginUtils.setProperty(video, "mute", "true", true);
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals("true", TalrifenPluginUtils.callMethod(video, "pause", "", true));
		AppStart.engine(state + "2");

		// a property the player does not know leaves the video as it is
		TalrifenPluginUtils.setProperty(video, "autoplay", "true", true);
		assertEquals("true", TalrifenPluginUtils.callMethod(video, "stop", "", true));
		AppStart.engine(state + "1");
		AppStart.mark();
		TalrifenPluginUtils.callMethod(video, "play", "", true);
		AppStart.engine(state + "3");
		MediaPlayer again = ReflectionHelpers.getField(surface, "mediaPlayer");
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)), shadowOf(again).getDataSource());

		AppStart.mark();
		assertEquals("true", TalrifenPluginUtils.callMethod(video, "vr360fullScreen", "360mono", true));
		AppStart.engine(state + "2");
		AppStart.engine(state + "10");

		AppStart.mark();
		TalrifenPluginUtils.setProperty(video, "URL", broken.toString(), true);
		AppStart.engine("SendWapperEvent 41 _on_plugin_event MediaError 2");
	}
}
