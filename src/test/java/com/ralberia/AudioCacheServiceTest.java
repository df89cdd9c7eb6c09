/*
 * Robolectric tests of the cache service end to end. A local HttpServer on a random port serves a
 * short fake song, a 404, an HTML page or a slow stream. AudioCacheHost plays Android's part: it
 * starts worker services and turns the main looper until things settle. Each test drives the
 * service by command intents or direct calls, then checks its state and the broadcasts the host
 * recorded.
 */
package com.ralberia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Every audio response sends this body, once or, for slow paths, 200 times.
	 */
	static final byte[] SONG = "ID3 a short song".getBytes();

	final AudioCacheHost host = new AudioCacheHost();
	AudioCacheService service;
	HttpServer server;
	/**
	 * Holds the Accept header of the latest request. The server thread writes it, and the test
	 * reads it after the host settles.
	 */
	String accept;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// Paths starting with /missing get a 404 with no body.
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			// Paths ending in .html are labelled text/html, and the HTML test expects that
			// download to end in ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// A /slow path writes 200 chunks with a 50 ms pause between them, about ten
				// seconds, which leaves time to cancel mid-transfer.
				for (int i = path.startsWith("/slow") ? 200 : 1; i > 0; i--) {
					out.write(SONG);
					out.flush();
					if (i > 1) Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		server.start();
		// Creating the service also registers the host's receiver that records every broadcast.
		service = host.create();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void boundClientReadsAndChangesItems() throws Exception {
		host.send("START");
		// onBind returns a ServiceBinder whose getService is this same service object.
		AudioCacheService bound = ((ServiceBinder) service.onBind(new Intent())).getService();
		List<CacheStatus> heard = new ArrayList<CacheStatus>();
		bound.setStatusListener((uri, status) -> heard.add(status));
		bound.setStatus("u", CacheStatus.QUEUED);
		// Lets the STATUS_CHANGE broadcast be delivered before it is checked.
		host.run(null);
		assertEquals(CacheStatus.QUEUED, bound.getStatus("u"));
		assertEquals(List.of(CacheStatus.QUEUED), heard);
		assertEquals("QUEUED", host.extra("STATUS_CHANGE", "STATUS"));
	}

	@Test
	public void mapTravelsThroughParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setFileName("u", "a.mp3");
		map.setProgress("u", 40, CacheStatus.DOWNLOADING);
		map.setCached("u", true);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel, since it reads from the current position.
		parcel.setDataPosition(0);
		CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u");
		assertEquals("a.mp3", item.fileName);
		assertEquals(40, item.progress);
		assertEquals(CacheStatus.DOWNLOADING, item.status);
		assertTrue(item.cached);
	}

	@Test
	public void downloadFetchesIntoCache() throws Exception {
		String uri = url("/song.mp3");
		// send returns only after the downloader has stopped and broadcasts are quiet, so the file
		// is complete here.
		host.send("DOWNLOAD " + uri + " autoplay");
		String path = service.getFilePath(uri);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(path.endsWith(".mp3"));
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(uri));
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : host.broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra("com.example.audioapps.extra.STATUS"));
		}
		// QUEUED, DOWNLOADING, DOWNLOADED is the full status order for a fresh download.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertEquals(path, host.extra("DOWNLOADING", "TO_PATH"));
		assertTrue(host.last("DOWNLOADED").getBooleanExtra("com.example.audioapps.extra.AUTOPLAY", false));

		host.send("DOWNLOAD " + uri);
		// A plain DOWNLOAD of an already cached uri only answers ALREADY_IN_CACHE.
		assertEquals(uri, host.extra("ALREADY_IN_CACHE", "FROM_URI"));
		host.send("DOWNLOAD " + uri + " overwrite");
		// With overwrite the service takes a new UUID file name, so the path changes.
		assertNotEquals(path, service.getFilePath(uri));
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertFalse(service.download("", false, false));
	}

	@Test
	public void htmlAnswerAndHttpErrorKeepNoFile() throws Exception {
		for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
			host.send("DOWNLOAD " + uri);
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			// For both an HTML answer and a 404, the FILE extra of ERROR names the uri.
			assertEquals(uri, host.extra("ERROR", "FILE"));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsTransferAndRemovesPartialFile() throws Exception {
		String uri = url("/slow.mp3");
		service.download(uri, false, false);
		// Waits until the slow stream has written some bytes, so the cancel lands mid-transfer.
		host.run(() -> new File(service.getFilePath(uri)).length() > 0);
		service.cancelDownload(uri);
		host.run(null);
		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesCachedFile() throws Exception {
		String uri = url("/song.mp3");
		host.send("DOWNLOAD " + uri);
		String path = service.getFilePath(uri);
		host.send("DELETE " + uri);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(path, host.extra("DELETED", "TO_PATH"));
		// A second delete of the same uri returns false.
		assertFalse(service.deleteCached(uri));
	}

	@Test
	public void savedCacheLoadsIntoFreshService() throws Exception {
		service.setFileName("u", "a.mp3");
		service.setCached("u", true);
		service.setStatus("u", CacheStatus.DOWNLOADED);
		host.send("SAVE_CACHE");
		// Without a file name, SAVE_CACHE uses com.example.audioapps_cache.dat.
		assertEquals("com.example.audioapps_cache.dat", host.extra("SAVED", "FILENAME"));
		// A second host and service stand for a later start; the private file is still there.
		AudioCacheHost fresh = new AudioCacheHost();
		AudioCacheService loaded = fresh.create();
		fresh.send("LOAD_CACHE");
		assertEquals("com.example.audioapps_cache.dat", fresh.extra("LOADED", "FILENAME"));
		assertEquals("a.mp3", loaded.getFileName("u"));
		assertTrue(loaded.isCached("u"));
		assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus("u"));
		// A missing file reports CANCELLED rather than ERROR and carries the requested name.
		fresh.send("LOAD_CACHE none.dat");
		assertEquals("none.dat", fresh.extra("CANCELLED", "FILENAME"));
	}

	@Test
	public void pendingLoadSavesCurrentFileFirstAndStopSavesIt() throws Exception {
		service.setStatus("a", CacheStatus.READY);
		host.send("SAVE_CACHE a.dat");
		host.send("SAVE_CACHE b.dat");
		service.setPendingLoad("a.dat");
		host.run(null);
		service.setStatus("c", CacheStatus.READY);
		// Switching to b.dat first writes the current items, c included, to a.dat, the file loaded
		// last, and then loads b.dat in their place.
		service.setPendingLoad("b.dat");
		host.run(null);
		assertEquals("a.dat", host.extra("SAVED", "FILENAME"));
		assertEquals("b.dat", host.extra("LOADED", "FILENAME"));
		// Loading b.dat replaced the items, so c is gone.
		assertFalse(service.hasItem("c"));
		service.setStatus("d", CacheStatus.READY);
		// Destroying the service saves the current items, d included, to b.dat.
		host.controller.destroy();
		host.run(null);

		AudioCacheHost fresh = new AudioCacheHost();
		AudioCacheService loaded = fresh.create();
		fresh.send("LOAD_CACHE a.dat");
		assertTrue(loaded.hasItem("c"));
		fresh.send("LOAD_CACHE b.dat");
		assertTrue(loaded.hasItem("d"));
	}
}
