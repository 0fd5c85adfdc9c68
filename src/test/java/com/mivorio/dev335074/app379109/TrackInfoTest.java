/*
 * Runs StreamInfoTask, RemoteInfoTask and AssetInfoTask against two local servers on free ports.
 * One is the project's StreamServer, whose online state and song title the tests set. The other is
 * a JDK HttpServer that answers paths under "/icecast" with a small page and every other path with
 * 404. Each task reports through a callback into the shared results list, and TestSupport.await
 * runs the main looper until the expected entries arrive. Tag lookups read metadata registered
 * with ShadowMediaMetadataRetriever for a URI or an asset data source.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/** The stream status and tag lookups, against servers of this machine. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StreamServer stream;
    private HttpServer other;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // This resets the process-wide broadcast manager and cache registry, so state left by
        // earlier tests does not leak into these tasks.
        TestSupport.freshProcess();
        // Port 0 lets the system pick a free port, which getPort reads back.
        stream = new StreamServer(0);
        stream.start();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Icecast status</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().startsWith("/icecast");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            if (found) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        other.start();
    }

    @After
    public void tearDown() {
        stream.stop();
        other.stop(0);
    }

    /** Looks up a stream's info as a screen does, recording what its callback is told. */
    private void lookUp(String uri) throws Exception {
        new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
            @Override
            public void onInfoReceived(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String failedUri, int code) {
                results.add(failedUri + " " + code);
            }
        }).execute(uri);
        // The wait is for a ShoutcastInfo as the last result, because a failed lookup reports
        // onError first and then still delivers an info.
        TestSupport.await(() -> results.size() > 0 && results.get(results.size() - 1) instanceof ShoutcastInfo);
    }

    @Test
    public void anOnlineServerGivesEveryFieldAndTheWholeTitle() throws Exception {
        stream.setSongTitle("Artist, Song & More");
        lookUp("http://127.0.0.1:" + stream.getPort() + "/radio162167/live");
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        // An online server reports status 1, and this server reports zero listeners of every kind.
        assertEquals(1, info.status);
        assertEquals("Artist, Song & More", info.getSongTitle());
        assertEquals(100, info.maxListeners);
        assertEquals(64, info.bitrate);
        // The whole title, commas and ampersand included, comes back unsplit.
        assertEquals(0, info.currentListeners + info.peakListeners + info.uniqueListeners);
    }

    @Test
    public void anOfflineServerSaysSo() throws Exception {
        stream.setOnline(false);
        lookUp("http://127.0.0.1:" + stream.getPort() + "/radio162167/live");
        assertEquals(0, ((ShoutcastInfo) results.get(0)).status);
        assertEquals("", ((ShoutcastInfo) results.get(0)).getSongTitle());
    }

    @Test
    public void aFailedFetchAndAPageThatIsNotTheStatusAreReportedWithTheUri() throws Exception {
        // "/live" is not under "/icecast", so the fetch gets a 404, which the callback reports as
        // code -1.
        String gone = "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
        lookUp(gone);
        assertEquals(gone + " -1", results.get(0));
        // After the error, the callback receives the shared ShoutcastInfo.empty() instance itself.
        assertSame(ShoutcastInfo.empty(), results.get(1));

        results.clear();
        other.removeContext("/");
        // The replacement handler answers 200 with a page that mentions Icecast but lacks the
        // status heading. That case is reported as code -3.
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Icecast, not a status line</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        lookUp(gone);
        assertEquals(gone + " -3", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    private TrackInfoCallback recorder() {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                results.add(trackInfo == null ? "none" : trackInfo);
            }
        };
    }

    @Test
    public void tagsComeFromAnAssetOrARemoteFileAndNoTagsGiveNone() throws Exception {
        String remote = "http://127.0.0.1:" + stream.getPort() + "/radio162167/show.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new RemoteInfoTask(recorder()).execute(remote);
        TestSupport.await(() -> results.size() == 1);
        assertEquals("The Band", ((TrackInfo) results.get(0)).artist);
        assertEquals("1999", ((TrackInfo) results.get(0)).year);
        // No title tag was registered for this URI, so title stays null.
        assertNull(((TrackInfo) results.get(0)).title);

        AssetFileDescriptor chime = RuntimeEnvironment.getApplication().getAssets().openFd("Radio162167/chime.wav");
        // The asset's metadata is keyed by a data source built from its descriptor, offset and
        // length, matching how the task reads the asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(),
                chime.getStartOffset(), chime.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        new AssetInfoTask(recorder()).execute(chime);
        TestSupport.await(() -> results.size() == 2);
        assertEquals("Chime", ((TrackInfo) results.get(1)).title);

        // Nothing is registered for this URI, so the callback receives null, which the recorder
        // stores as "none".
        new RemoteInfoTask(recorder()).execute("http://127.0.0.1:" + stream.getPort() + "/untagged.mp3");
        TestSupport.await(() -> results.size() == 3);
        assertEquals("none", results.get(2));
    }
}
