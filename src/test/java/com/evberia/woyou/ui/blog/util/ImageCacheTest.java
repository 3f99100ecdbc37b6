/*
 * Before each test, starts a JDK HttpServer on a free loopback port, and stops it after. The
 * server answers paths under /missing/ with 404 and no body, paths under /thumbnail/ with a 40x30
 * PNG, and any other path with an 80x60 PNG. Two tests fetch URLs that share a file name but
 * differ in directory, once through WeiBoImageCach and once through AsyncImageLoader. Each checks
 * by width that the second picture is not the first one's cached file. A third test checks that a
 * 404 leaves the picture with no local path.
 */
package com.evberia.woyou.ui.blog.util;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blog pictures' file caches against a server on 127.0.0.1 that keeps a picture in two sizes,
 * a thumbnail (40x30) and a middle one (80x60), under one file name, and has nothing under /missing/.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/missing/")) {
				// A length of -1 tells HttpServer the response has no body.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = path.startsWith("/thumbnail/") ? png(40, 30) : png(80, 60);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void weiboPicturesEndingAlikeAreCachedApart() {
		// The thumbnail is fetched first. A width of 80 for bmiddle/p1.png shows it was not
		// answered with the cached 40-wide thumbnail.
		assertEquals(40, WeiBoImageCach.downImage(base + "/thumbnail/p1.png").getWidth());
		assertEquals(80, WeiBoImageCach.downImage(base + "/bmiddle/p1.png").getWidth());
	}

	@Test
	public void failedDownloadGivesNoLocalPicture() {
		String url = base + "/missing/p3.png";
		WeiBoImageCach.downImage(url);
		// The test expects "" for a URL whose download got 404.
		assertEquals("", WeiBoImageCach.getWeiboPicturePath(url));
	}

	@Test
	public void loaderPicturesEndingAlikeAreCachedApart() {
		// Fetched only to put the thumbnail in the cache first; its result is ignored.
		AsyncImageLoader.loadImageFromUrl(base + "/thumbnail/p2.png");
		BitmapDrawable middle = (BitmapDrawable) AsyncImageLoader.loadImageFromUrl(base + "/bmiddle/p2.png");
		assertEquals(80, middle.getBitmap().getWidth());
	}

	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pixels are left as created; only the width and height matter to the tests.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
