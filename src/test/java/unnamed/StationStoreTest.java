package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oblenex.streamradio.CustomApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationStoreTest {
    private CustomApplication app;
    private StationPlaylistManager stations;
    private boolean updated;

    @Before
    public void setUp() {
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        stations = app.getStationStore();
        stations.listener = new StationPlaylistManager.PlaylistListener() {
            public void onPlaylistUpdated() { updated = true; }
            public void onPlaylistLoaded(boolean fileChanged) { }
        };
    }

    // no network under the test: the list on the device is parsed, and status 1 tells no request was made
    private void load() throws InterruptedException {
        stations.fetchPlaylist(false);
        for (int i = 0; i < 500 && !updated; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!updated) Thread.sleep(10);
        }
        assertEquals(1, stations.status);
    }

    private static String b64(String text) {
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(text.getBytes(Charset.forName("UTF-8"))));
    }

    @Test
    public void bundledListIsReadAndSearched() throws Exception {
        stations.setPosition(2, 7);
        load();
        assertEquals(25, stations.stationCount);
        assertEquals(3, stations.pages.size());
        assertEquals(new DigitPair(2, 4), stations.getPosition());

        StationPlaylistManager.SearchHit hit = stations.findPage("play news radio three");
        assertEquals(new DigitPair(1, 2), hit.getPosition());
        app.selectStation(hit.getPosition());
        assertEquals("News Radio Three", app.getCurrentItem().name);
        assertNull(stations.findPage("jazz"));
    }

    // one page "Mix" with a station named without letters and "Radio 1"
    private void writeMix() {
        String xml = "<playlist><page name=\"" + b64("Mix") + "\">"
                + "<station name=\"" + b64("\u2605\u2605\u2605") + "\" url=\"" + b64("http://127.0.0.1/s") + "\"/>"
                + "<station name=\"" + b64("Radio 1") + "\" url=\"" + b64("http://127.0.0.1/r") + "\"/></page></playlist>";
        AppUtils.writeBytes(new File(app.getFilesDir(), "playlist.xml"), xml.getBytes(Charset.forName("UTF-8")));
    }

    @Test
    public void stationNamedWithoutLettersDoesNotBreakSearch() throws Exception {
        writeMix();
        load();
        assertEquals(2, stations.stationCount);
        assertEquals(new DigitPair(0, 1), stations.findPage("radio").getPosition());
    }

    @Test
    public void reloadLeavesTheListInUseWhole() throws Exception {
        load();
        ArrayList<Playlist> inUse = stations.pages;
        writeMix();
        updated = false;
        load();
        assertEquals(3, inUse.size());
        assertEquals(1, stations.pages.size());
        assertEquals(2, stations.stationCount);
    }
}
