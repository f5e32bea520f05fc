/*
 * Drives AudioCacheService through start intents against a local HTTP server and checks its
 * broadcasts, listener calls and cache state. A receiver files each AudioCache broadcast under its
 * action suffix, keeping only the latest per action, and the listener appends "key STATUS" lines
 * to heard. The services it starts are run one at a time by runStarted, so each test decides when
 * a download, save or load happens and what the service holds in between.
 */
package com.pelvemex.Hillsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelvemex.Hillsongs.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * Robolectric records the services that startService names and runs none of them: runStarted
 * plays Android's part, and the main looper is idled so that broadcasts arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	
	/**
	 * Prefixes for the service's actions, its broadcasts and every extra key; received is keyed by
	 * the part after BROADCAST.
	 */
	private static final String ACTION = "com.pelvemex.Hillsongs.AudioCache.action.";
	private static final String BROADCAST = "com.pelvemex.Hillsongs.AudioCache.broadcast.";
	private static final String EXTRA = "com.pelvemex.Hillsongs.extra.";
	
	/**
	 * Holds the latest broadcast per action suffix; tests remove an entry after checking it so a
	 * later broadcast of the same action is not confused with it.
	 */
	private final HashMap<String, Intent> received = new HashMap<String, Intent>();
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Starts with no permits, so a /slow request blocks after its headers are sent until the test
	 * or tearDown releases one.
	 */
	private final Semaphore slowBody = new Semaphore(0);
	private Application app;
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private int startId;
	
	@Before
	public void setUp() throws Exception {
		// Answers /missing* with 404, *.html as text/html, /slow* once the test lets it, and
		// anything else as audio whose body is its own path; 406 when Accept is not audio/*.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			boolean accepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.sendResponseHeaders(!accepted ? 406 : path.startsWith("/missing") ? 404 : 200, path.length());
			if(path.startsWith("/slow"))
				slowBody.acquireUninterruptibly();
			exchange.getResponseBody().write(path.getBytes());
			exchange.close();
		});
		server.start();
		
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// FileDownloader, AudioCacheSaver and AudioCacheLoader broadcast under their own prefixes,
		// which this filter does not match, so tests see their results only through what
		// AudioCacheService broadcasts.
		for(String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
			filter.addAction(BROADCAST + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent in) {
				// Strips BROADCAST, so an action ending in broadcast.SAVED is stored as SAVED and
				// a second SAVED replaces the first.
				received.put(in.getAction().substring(BROADCAST.length()), in);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		start();
	}
	
	@After
	public void tearDown() {
		// Lets a /slow handler that is still waiting finish before stop(0) shuts the server.
		slowBody.release();
		server.stop(0);
	}
	
	private void start() {
		// Builds a fresh service and sends START as start id 1; send numbers later commands 2, 3
		// and so on.
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, startId = 1);
		service = controller.get();
		// Set after START is handled, so changes made while handling it are not recorded in heard.
		service.setListener((key, status) -> heard.add(key + " " + status));
	}
	
	private void send(Intent in) {
		// Reuses the same service instance, as repeated startService calls would.
		controller.withIntent(in).startCommand(0, ++startId);
	}
	
	private static Intent command(String action, String extra, String value) {
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}
	
	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
	
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart, so about ten seconds before failing. The condition
		// is read before idling and the loop idles once more after it holds, so broadcasts posted
		// by the step that met it arrive before returning; a condition of true just idles once.
		for(int i = 0; i < 1000; i++) {
			boolean finished = done.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			if(finished)
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
	
	/** Runs the next service that was started, as Android would, until it stops itself. */
	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> runStarted(boolean wait) throws Exception {
		Intent in = shadowOf(app).getNextStartedService();
		// The intent's component names the class, so the same helper runs a downloader, saver or
		// loader alike.
		ServiceController<? extends Service> started = Robolectric.buildService((Class<? extends Service>) Class.forName(in.getComponent().getClassName()), in).create().startCommand(0, 1);
		// With wait false it idles once and returns, so the test can destroy the service before it
		// finishes.
		idleUntil(() -> !wait || shadowOf(started.get()).isStoppedBySelf());
		return started;
	}
	
	private String fetch(String name) throws Exception {
		// Relies on no other started service pending, since runStarted takes the next one;
		// removing DOWNLOADED leaves received clear for the caller's checks.
		send(command("DOWNLOAD", "FROM_URI", url(name)));
		runStarted(true);
		assertNotNull(received.remove("DOWNLOADED"));
		return url(name);
	}
	
	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void boundClientSeesStatusChanges() throws Exception {
		// Reaches the service through ServiceBinder, as a bound client would.
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		List<String> changes = new ArrayList<String>();
		bound.setListener((key, status) -> changes.add(key + " " + status));
		for(String key : new String[] {"first", "second"}) {
			bound.setStatus(key, Status.QUEUED);
			bound.setPath(key, "/" + key);
			idleUntil(() -> true);
			assertEquals("QUEUED", received.get("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
			assertEquals(key, received.remove("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
		}
		assertEquals(Arrays.asList("first QUEUED", "second QUEUED"), changes);
		assertEquals(Status.QUEUED, bound.getItem("second").status);
		assertEquals("/second", bound.getPath("second"));
		assertEquals(Status.NONE, bound.getStatus("unknown"));
		assertEquals("", bound.getPath("unknown"));
		
		// After destroy every entry reads as neutral values, NONE and an empty path, like the
		// never-set key above.
		controller.destroy();
		assertEquals(Status.NONE, bound.getItem("first").status);
		assertEquals(Status.NONE, bound.getStatus("first"));
		assertEquals("", bound.getPath("first"));
	}
	
	@Test
	public void downloadFetchesEachUriIntoTheCache() throws Exception {
		String first = url("first.mp3"), second = url("second.mp3");
		// Both commands are sent before either download runs, so both keys reach QUEUED before the
		// first DOWNLOADING, as the heard list checks.
		send(command("DOWNLOAD", "FROM_URI", first).putExtra(EXTRA + "AUTOPLAY", true));
		send(command("DOWNLOAD", "FROM_URI", second));
		runStarted(true);
		Intent done = received.remove("DOWNLOADED");
		assertEquals(first, done.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(service.getPath(first), done.getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		runStarted(true);
		// The default here is true, so the assertion holds only if the service passed AUTOPLAY as
		// false for the second URI.
		assertFalse(received.remove("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", true));
		
		assertEquals(Arrays.asList(first + " QUEUED", second + " QUEUED", first + " DOWNLOADING", first + " DOWNLOADED",
				second + " DOWNLOADING", second + " DOWNLOADED"), heard);
		assertTrue(service.isStored(first));
		assertEquals("/first.mp3", read(service.getPath(first)));
		assertEquals("/second.mp3", read(service.getPath(second)));
	}
	
	@Test
	public void storedUriIsReadyUntilItsFileIsGone() throws Exception {
		String uri = fetch("song.mp3");
		String path = service.getPath(uri);
		send(command("DOWNLOAD", "FROM_URI", uri));
		idleUntil(() -> true);
		// No new service started: a stored URI whose file exists is answered at once with
		// ALREADY_IN_CACHE and READY.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Status.READY, service.getStatus(uri));
		assertEquals(path, received.get("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		
		// With its file gone, the same URI is downloaded again and its new file holds the same
		// body.
		new File(path).delete();
		fetch("song.mp3");
		assertEquals("/song.mp3", read(service.getPath(uri)));
	}
	
	@Test
	public void htmlAndErrorStatusesFail() throws Exception {
		// page.html gets text/html and missing.mp3 gets 404; both must end in ERROR with no file
		// at the recorded path.
		for(String name : new String[] {"page.html", "missing.mp3"}) {
			send(command("DOWNLOAD", "FROM_URI", url(name)));
			runStarted(true);
			assertNotNull(received.remove("ERROR"));
			assertEquals(Status.ERROR, service.getStatus(url(name)));
			assertFalse(new File(service.getPath(url(name))).exists());
		}
	}
	
	@Test
	public void emptyUriOrNoNetworkQueuesNothing() {
		// An empty URI is refused even with a network; after setActiveNetworkInfo(null),
		// NetworkUtils.isConnected is false, so the second DOWNLOAD is refused too.
		send(command("DOWNLOAD", "FROM_URI", ""));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(command("DOWNLOAD", "FROM_URI", url("song.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(heard.isEmpty());
	}
	
	@Test
	public void stoppedDownloadIsCancelledAndRemoved() throws Exception {
		send(command("DOWNLOAD", "FROM_URI", url("slow.mp3")));
		ServiceController<? extends Service> downloader = runStarted(false);
		idleUntil(() -> service.getStatus(url("slow.mp3")) == Status.DOWNLOADING);
		// Destroying the downloader sets its cancelled flag; releasing the body then lets a
		// blocked read return so the loop sees the flag and deletes the partial file.
		downloader.destroy();
		slowBody.release();
		idleUntil(() -> service.getStatus(url("slow.mp3")) == Status.CANCELLED);
		assertFalse(new File(service.getPath(url("slow.mp3"))).exists());
	}
	
	@Test
	public void deleteRemovesOnlyThatFile() throws Exception {
		// Both URIs end in song.mp3, so createPath gives the first song.mp3 and the second
		// 1_song.mp3 in the same cache directory.
		String uri = fetch("first/song.mp3"), other = fetch("second/song.mp3");
		String path = service.getPath(uri);
		send(command("DELETE", "FROM_URI", uri));
		idleUntil(() -> received.containsKey("DELETED"));
		assertEquals(uri, received.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, received.get("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isStored(uri));
		// DELETE clears the stored flag but leaves the status at READY.
		assertEquals(Status.READY, service.getStatus(uri));
		assertTrue(service.isStored(other));
		assertEquals("/second/song.mp3", read(service.getPath(other)));
		
		String otherPath = service.getPath(other);
		send(command("DELETE", "FROM_URI", other));
		// Destroying right after DELETE still lets that delete finish and broadcast.
		controller.destroy();
		idleUntil(() -> other.equals(received.get("DELETED").getStringExtra(EXTRA + "FROM_URI")));
		assertFalse(new File(otherPath).exists());
	}
	
	@Test
	public void deleteLeavesUnstoredAndReportsUndeletable() throws Exception {
		File kept = new File(service.getCacheDirectory(), "kept");
		kept.mkdirs();
		// A key that was never downloaded is not stored, so DELETE leaves its path alone; kept
		// still exists and its status stays NONE below.
		service.setPath("unstored", kept.getPath());
		send(command("DELETE", "FROM_URI", "unstored"));
		
		String uri = fetch("song.mp3");
		String path = service.getPath(uri);
		new File(path).delete();
		// A non-empty directory at the file's path makes File.delete return false, so the service
		// reports unable_to_delete_file and keeps the URI stored.
		new File(path, "inside").mkdirs();
		send(command("DELETE", "FROM_URI", uri));
		idleUntil(() -> received.containsKey("ERROR"));
		assertEquals(app.getString(R.string.unable_to_delete_file, path), received.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(uri, received.get("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(service.isStored(uri));
		assertTrue(kept.exists());
		assertEquals(Status.NONE, service.getStatus("unstored"));
	}
	
	@Test
	public void savedCacheLoadsIntoANewService() throws Exception {
		String uri = fetch("song.mp3");
		// An entry that only failed checks that entries other than stored downloads survive a save
		// and load as well.
		service.setPath("failed", "/failed");
		service.setStatus("failed", Status.ERROR);
		send(command("SAVE_CACHE", "FILENAME", "saved.dat"));
		runStarted(true);
		assertEquals("saved.dat", received.get("SAVED").getStringExtra(EXTRA + "FILENAME"));
		
		// A new service instance shows the state below comes from the file, not from memory.
		controller.destroy();
		start();
		send(command("LOAD_CACHE", "FILENAME", "saved.dat"));
		runStarted(true);
		assertNotNull(received.get("LOADED"));
		assertTrue(service.isStored(uri));
		assertEquals(Status.DOWNLOADED, service.getStatus(uri));
		assertEquals("/song.mp3", read(service.getPath(uri)));
		assertFalse(service.isStored("failed"));
		assertEquals("/failed", service.getPath("failed"));
		
		// The listener set by start still hears changes to loaded entries, and STATUS_CHANGE is
		// still broadcast.
		heard.clear();
		service.setStatus("failed", Status.QUEUED);
		idleUntil(() -> true);
		assertEquals(Arrays.asList("failed QUEUED"), heard);
		assertEquals("failed", received.get("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
	}
	
	@Test
	public void loadOfMissingFileKeepsTheCache() throws Exception {
		// A failed LOAD_CACHE must leave the entries already in memory unchanged.
		service.setStatus("song", Status.READY);
		send(command("LOAD_CACHE", "FILENAME", "missing.dat"));
		runStarted(true);
		assertNotNull(received.get("ERROR"));
		assertEquals(Status.READY, service.getStatus("song"));
	}
	
	@Test
	public void loadWaitsForTheSaveThatRuns() throws Exception {
		service.setStatus("song", Status.READY);
		send(command("SAVE_CACHE", "FILENAME", "saved.dat"));
		send(command("LOAD_CACHE", "FILENAME", "saved.dat"));
		// Only the saver is started at first; the loader is started once the SAVE of the same file
		// has finished.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		runStarted(true);
		assertNotNull(received.get("SAVED"));
		assertEquals(AudioCacheLoader.class.getName(), runStarted(true).get().getClass().getName());
		assertNotNull(received.get("LOADED"));
	}
	
	@Test
	public void destroySavesBackToTheLoadedFile() throws Exception {
		service.setStatus("song", Status.READY);
		// Without FILENAME the service uses com.pelvemex.Hillsongs_cache.dat.
		send(new Intent(ACTION + "SAVE_CACHE"));
		runStarted(true);
		assertEquals("com.pelvemex.Hillsongs_cache.dat", received.get("SAVED").getStringExtra(EXTRA + "FILENAME"));
		send(new Intent(ACTION + "LOAD_CACHE"));
		runStarted(true);
		service.setStatus("song", Status.CANCELLED);
		controller.destroy();
		// Destroy starts one more service, which this completes; loading in a new service then
		// shows the CANCELLED status written back to the file last loaded.
		runStarted(true);
		
		start();
		send(new Intent(ACTION + "LOAD_CACHE"));
		runStarted(true);
		assertEquals(Status.CANCELLED, service.getStatus("song"));
	}
}
