/*
 * Runs the station-list store and the error reporter against the local server TestHost starts on
 * port 80. Each test gets a fresh host in setUp. A download is started through the store and the
 * main looper is idled until the store's listener reports. The test then checks the queries the
 * server recorded and the pages the application exposes. The host setting must be applied in
 * @BeforeClass, before Robolectric creates the application, because TestHost.start() fails if the
 * primary host does not already point at 127.0.0.1.
 */
package com.oblenex.streamradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stationserver.StationServer;
import unnamed.StationPlaylistManager;

/**
 * The station-list download and the error report, through the stores as CustomApplication
 * creates them, against the stand-in in stubs/stationserver.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {
    private CustomApplication app;

    @BeforeClass
    public static void setting() {
        TestHost.setting();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = (CustomApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /**
     * Replaces the store's listener with one that sets a one-element array, so the lambda given to
     * waitFor can see the change. Only onPlaylistUpdated ends the wait, so a fetch that never
     * calls it fails after 60 s.
     */
    private void download() throws Exception {
        StationPlaylistManager store = app.getStationStore();
        boolean[] done = {false};
        store.listener = new StationPlaylistManager.PlaylistListener() {
            public void onPlaylistUpdated() { done[0] = true; }
            public void onPlaylistLoaded(boolean fileChanged) { }
        };
        store.fetchPlaylist(app.isAltHostEnabled());
        TestHost.waitFor(() -> done[0]);
    }

    /**
     * Joins each recorded request's query value in order, separated by single spaces, and trims
     * the trailing space. For example, requests with queries checksum and playlist give "checksum
     * playlist".
     */
    private static String queries(List<Map<String, String>> requests) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> r : requests) sb.append(r.get("query")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void firstDownloadShowsPagesAndAnUnchangedListIsNotFetchedAgain() throws Exception {
        download();
        assertEquals("checksum playlist", queries(TestHost.server.listRequests()));
        // The first request must carry the user name player.
        assertEquals("player", TestHost.server.listRequests().get(0).get("user"));
        assertEquals("", app.getStationStore().getErrorMessage());
        assertEquals(3, app.getPageCount());
        assertEquals("News", app.getPage(1).name);
        assertEquals("Радіо Новини & Погода", app.getPage(1).getStation(2).name);
        assertEquals("NewsPlayer/1.0", app.getPage(1).getStation(1).userAgent);
        assertEquals("Internet-radio test list", app.getStationStore().userAgent);
        assertEquals("http://127.0.0.1/stream/broken", app.getPage(2).getStation(1).url);

        // With the server's list unchanged, the second download adds only a checksum request, so
        // one word is added to the queries and the page count stays at 3.
        download();
        assertEquals("checksum playlist checksum", queries(TestHost.server.listRequests()));
        assertEquals(3, app.getPageCount());
    }

    @Test
    public void serverErrorOrNoAnswerFallsBackToTheBundledList() throws Exception {
        download();
        // After the server answers with status 500, the store reports the server-error message and
        // the first page still holds ten stations.
        TestHost.server.failWith(500);
        download();
        String serverError = app.getString(R.string.msg_playlist_loading_server_error);
        assertEquals(serverError, app.getStationStore().getErrorMessage());
        assertEquals(10, app.getPage(1).stations.size()); // the bundled list has ten news stations
        // failWith(0) is the case the test name calls no answer, and it yields the same message as
        // status 500.
        TestHost.server.failWith(0);
        download();
        assertEquals(serverError, app.getStationStore().getErrorMessage());
        assertEquals("Test Radio One", app.getPage(0).getStation(0).name);
    }

    @Test
    public void errorReportReachesTheServer() throws Exception {
        app.getErrorReporter().reportError("Test Radio One", "http://127.0.0.1/stream/1.mp3", "Audio: audio/mpeg", "UA/1", "TYPE_SOURCE: x");
        // The report is sent from another thread, so the test waits until the server has recorded
        // at least one before reading the first.
        TestHost.waitFor(() -> !TestHost.server.reports().isEmpty());
        StationServer.Report r = TestHost.server.reports().get(0);
        assertEquals("Test Radio One", r.stationName());
        assertEquals("http://127.0.0.1/stream/1.mp3", r.stationUrl());
        assertEquals("TYPE_SOURCE: x", r.stationError());
        assertEquals("UA/1", r.userAgent());
        // The user field must include the SDK level the test runs under, written as (API 35).
        assertTrue(r.user().contains("(API 35)"));
    }
}
