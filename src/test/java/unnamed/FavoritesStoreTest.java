package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.oblenex.streamradio.CustomApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {
    private PlaylistManager favorites;
    private final ArrayList<Integer> results = new ArrayList<>();
    private Credentials[] preview;
    private Boolean saved;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        favorites = ((CustomApplication) RuntimeEnvironment.getApplication()).getFavoritesStore();
        favorites.listener = new PlaylistManager.PlaylistListener() {
            public void onRefresh() { results.add(100 + favorites.loadState); }
            public void onLoaded(int value, Credentials[] stations) { results.add(value); preview = stations; }
            public void onSaved(boolean success) { saved = success; results.add(-1); }
        };
    }

    // waits for the worker thread and runs the result posted to the main thread
    private int result() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (results.isEmpty()) Thread.sleep(10);
        }
        return results.remove(0);
    }

    private String[] names() {
        ArrayList<String> names = new ArrayList<>();
        for (Credentials station : favorites.collectStations()) names.add(station.name);
        return names.toArray(new String[0]);
    }

    private int reload() throws InterruptedException {
        favorites.loadFavorites();
        return result() - 100;
    }

    private File file(String name, String text) {
        File file = AppUtils.getExternalFile(name);
        assertTrue(AppUtils.writeBytes(file, text.getBytes(Charset.forName("UTF-8"))));
        return file;
    }

    @Test
    public void addRenameReorderRemoveAndClearAreSaved() throws Exception {
        favorites.appendStation(new Credentials("One", "http://127.0.0.1/1"));
        assertEquals(1, result());
        favorites.appendStation(new Credentials(null, "http://127.0.0.1/2"));
        assertEquals(3, result());
        favorites.insertStation(new DigitPair(0, 1), "Two", false);
        assertEquals(7, result());
        assertTrue(favorites.beginEditing());
        assertEquals(0, favorites.moveStation(1, 0));
        assertTrue(favorites.finishEditing(true));
        assertEquals(0, reload());
        assertArrayEquals(new String[] {"Two", "One"}, names());

        favorites.removeStationAt(new DigitPair(0, 0));
        assertEquals(4, result());
        favorites.removeStationAt(new DigitPair(0, 0));
        assertEquals(4, result());
        assertFalse(favorites.containsUrl("http://127.0.0.1/1"));
        assertEquals(3, reload());
        assertEquals(0, favorites.stationCount);

        favorites.appendStation(new Credentials("One", "http://127.0.0.1/1"));
        assertEquals(1, result());
        favorites.clearStations();
        assertEquals(6, result());
        assertEquals(3, reload());
    }

    @Test
    public void duplicateUrlIsRefusedAndCancelledRenameIsUndone() throws Exception {
        favorites.appendStation(new Credentials("One", "http://127.0.0.1/1"));
        assertEquals(1, result());
        favorites.appendStation(new Credentials("Again", "http://127.0.0.1/1"));
        assertEquals(0, result());
        assertEquals(1, favorites.stationCount);

        assertTrue(favorites.beginEditing());
        favorites.insertStation(new DigitPair(0, 0), "Two", true);
        assertEquals(1, result());
        assertTrue(favorites.finishEditing(false));
        assertArrayEquals(new String[] {"One"}, names());
    }

    @Test
    public void m3uAndPlsFilesAreImportedWholeOrByChoice() throws Exception {
        File m3u = file("a.m3u", "\uFEFF#EXTM3U\n#EXTINF:-1 group-title=\"x,y\",Jazz, Live\r\nhttp://127.0.0.1/j\n"
                + "#EXTINF:-1,\nhttp://127.0.0.1/n\nnot a url\n");
        favorites.importPlaylist(m3u);
        assertEquals(5, result());
        Credentials[] chosen = preview;
        assertEquals(2, chosen.length);
        assertEquals("Jazz, Live", chosen[0].name);
        assertEquals("Unnamed station", chosen[1].name);
        assertEquals(0, favorites.stationCount);

        File pls = file("b.txt", "[Playlist]\nFile2=http://127.0.0.1/p2\nTitle1=P1\nfile1=http://127.0.0.1/p1\nTitle2=P2\nNumberOfEntries=2\n");
        favorites.loadPlaylist(pls, true);
        assertEquals(2, result());
        favorites.importStations(new Credentials[] {chosen[0]}, false);
        assertEquals(2, result());
        assertArrayEquals(new String[] {"P1", "P2", "Jazz, Live"}, names());
    }

    @Test
    public void exportedFavoritesImportBack() throws Exception {
        favorites.importStations(new Credentials[] {new Credentials("A, B", "http://127.0.0.1/a"),
                new Credentials("C", "http://127.0.0.1/c")}, true);
        assertEquals(2, result());
        favorites.exportFavorites();
        assertEquals(-1, result());
        assertTrue(saved);

        File exported = PlaylistManager.findPlaylistFiles(AppUtils.getExternalFile("Backups")).get(0);
        favorites.loadPlaylist(exported, true);
        assertEquals(2, result());
        assertArrayEquals(new String[] {"A B", "C"}, names());
        assertEquals("http://127.0.0.1/c", favorites.getStation(new DigitPair(0, 1)).url);
    }

    @Test
    public void emptyOrBadFilesImportNothing() throws Exception {
        favorites.importPlaylist(file("empty.m3u", ""));
        assertEquals(0, result());
        favorites.importPlaylist(file("bad.m3u", "<html>not a playlist</html>\n"));
        assertEquals(0, result());
        favorites.loadPlaylist(file("bad.pls", "[playlist]\nNumberOfEntries=0\n"), false);
        assertEquals(0, result());
        assertEquals(0, favorites.stationCount);
    }
}
