/*
 * Tests the portal layer against a PortalServer serving stubs/portal on a free local port. It
 * covers requests and parsing, request signing, file-URL discovery, the game DAO and ACache
 * expiry. @BeforeClass starts the server, points lemonhelper.portal at it and constructs
 * UrlParameters so the static base URL is set. @AfterClass stops the server and rebuilds that base
 * with a fixed local address. fetch sends a request through a handler held in a static field and
 * idles the main looper until the reply arrives.
 */
package com.lemon.lemonhelper.helper.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lemon.lemonhelper.helper.ApplicationMain;
import com.lemon.lemonhelper.helper.api.pojo.GameBO;
import com.lemon.lemonhelper.helper.api.pojo.GameDownloadBO;
import com.lemon.lemonhelper.helper.api.pojo.GameInfoBO;
import com.lemon.lemonhelper.helper.api.pojo.GameUpdateBO;
import com.lemon.lemonhelper.helper.api.service.Game;
import com.lemon.lemonhelper.helper.api.service.GameDownload;
import com.lemon.lemonhelper.helper.api.service.GameInfos;
import com.lemon.lemonhelper.helper.api.service.ServicesUtil;
import com.lemon.lemonhelper.helper.db.DBHelper;
import com.lemon.lemonhelper.helper.db.GameInfoDao;
import com.lemon.lemonhelper.helper.util.ACache;
import com.lemon.lemonhelper.helper.util.ACacheKey;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import portal.PortalServer;

/** The portal layer against the stand-in portal (stubs/portal) on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private static PortalServer server;
    /** async-http 1.4.4 holds a reply handler weakly, so the waiting one is kept here. */
    private static AsyncHttpResponseHandler waiting;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for any free port; getPort reports the one chosen.
        server = new PortalServer(new File("stubs/portal"), 0);
        System.setProperty("lemonhelper.portal", "http://127.0.0.1:" + server.getPort());
        new UrlParameters(); // the base URL is static, set by each constructor
    }

    @AfterClass
    public static void stop() {
        server.stop();
        // Rebuilding UrlParameters after changing the property moves the static base away from the
        // stopped server.
        System.setProperty("lemonhelper.portal", "http://127.0.0.1:9");
        new UrlParameters();
    }

    /**
     * Lets fetch take a lambda that sends any request with the handler it is given.
     */
    interface Call {
        void send(AsyncHttpResponseHandler handler);
    }

    /** Sends through the app's request method and idles the main looper until the reply is in. */
    private static JSONObject fetch(Call call) throws InterruptedException {
        // A one-element array lets the anonymous handler pass its result out; non-null marks
        // arrival.
        final JSONObject[] got = {null};
        waiting = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                got[0] = response;
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable e, JSONObject response) {
                // A failure yields the error body, or an empty JSONObject if there is none, so the
                // wait still ends.
                got[0] = response == null ? new JSONObject() : response;
            }
        };
        call.send(waiting);
        // Up to 400 rounds of at least 25 ms each, about 10 s. If no reply arrives, fetch returns
        // null.
        for (int i = 0; i < 400 && got[0] == null; i++) {
            idle();
        }
        return got[0];
    }

    private static void idle() throws InterruptedException {
        // A collection each round means the handler survives only if a strong reference keeps it.
        System.gc();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    @Test
    public void gameDetailsWithScreenshotsAndUnknownGame() throws Exception {
        GameInfos infos = new GameInfos().parseResponse(fetch(h -> new GameInfos().requestGame(
                ServicesUtil.getUrlbygameId("101"), h)));
        GameInfoBO info = infos.getGameInfo();
        assertEquals("2015-06-01 12:00:00", info.getPublishDate());
        assertArrayEquals(new String[]{"shots/101_1.png", "shots/101_2.png"}, info.getImageArrays());
        // A Bitmap is set before writeObject, so GameInfoBO must stay serializable with a bitmap
        // attached; otherwise writeObject throws.
        info.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);

        GameInfos unknown = new GameInfos().parseResponse(fetch(h -> new GameInfos().requestGame(
                ServicesUtil.getUrlbygameId("999"), h)));
        // An unknown game id must parse to status "1" with no game info.
        assertEquals("1", unknown.getStatus());
        assertNull(unknown.getGameInfo());
    }

    @Test
    public void fileUrlAndPackageAddress() throws Exception {
        // The file URL is filled in asynchronously, so the looper is idled until it appears or 400
        // rounds pass.
        for (int i = 0; i < 400 && ApplicationMain.getFileUrl() == null; i++) {
            idle();
        }
        String base = "http://127.0.0.1:" + server.getPort() + "/files/";
        assertEquals(base, ApplicationMain.getFileUrl());
        // The same base must also be cached under ACacheKey.FILE.
        assertEquals(base, ACache.get(RuntimeEnvironment.getApplication()).getAsString(ACacheKey.FILE));

        GameDownload download = new GameDownload().parseResponse(fetch(h -> new GameDownload().requestDownload(
                ServicesUtil.getdownloadurl("103"), h)));
        GameDownloadBO bo = download.getmGameDownBO();
        assertEquals("com.example.roadblaze", bo.getPackageName());
        assertEquals("apk/103", bo.getPackageAddr());
        assertEquals(".apk", bo.getPackageType());

        GameBO game = new GameBO();
        game.setGameId("101");
        game.setThumbnailUrl("icons/101.png");
        GameInfoDao dao = new GameInfoDao(RuntimeEnvironment.getApplication());
        Thread store = new Thread(() -> dao.add(Collections.singletonList(game))); // Picasso's get() is off the main thread
        store.start();
        // join makes the insert finish before the row is read back.
        store.join();
        assertEquals("101", dao.getGameInfo());
        // A non-zero thumbnail length means the icon bytes were fetched and stored.
        assertTrue(DatabaseUtils.longForQuery(DBHelper.getInstance(RuntimeEnvironment.getApplication())
                .getSQLiteDatabase(), "select length(thumbnail) from gameInfo", null) > 0);
    }

    @Test
    public void answersWithoutTheirListAndKeyboardWithoutFocus() throws Exception {
        // Status "0" with an empty result must still give status "1" from Game and an empty list
        // from GameUpdateBO.
        JSONObject noList = new JSONObject("{\"status\":\"0\",\"result\":{}}");
        assertEquals("1", new Game().parseResponse(noList).getStatus());
        assertTrue(new GameUpdateBO().parse(noList).isEmpty());
        // hideKeyBoard on an activity with no focused view must not throw.
        ServicesUtil.hideKeyBoard(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void signOfTheWorkedExample() {
        // Every parameter, the timestamp included, is fixed, so the sign is deterministic and can
        // be compared with a known value.
        UrlParameters p = new UrlParameters();
        p.setAppkeyValue("00003");
        p.setLocaleValue("zh_CN");
        p.setMessageFormatValue("json");
        p.setMethodValue("index.recommend");
        p.setSourceValue("3");
        p.setTimestampValue("1500000000000");
        p.setVersionValue("1.0");
        p.setCountValue("50");
        assertEquals("2a8409b3b7d40d7af6e6a24d7fc94caa", p.getSign());
        // The query lists the parameters in alphabetical name order, from appkey to version, and
        // appends sign last.
        assertTrue(p.getfinalUrl().endsWith("/game2/direct?appkey=00003&count=50&locale=zh_CN&messageFormat=json"
                + "&method=index.recommend&source=3&timestamp=1500000000000&version=1.0&sign=2a8409b3b7d40d7af6e6a24d7fc94caa"));
    }

    @Test
    public void cacheEntriesExpire() throws Exception {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        // The 1 is a lifetime in seconds. The 1100 ms sleep below passes it, so both entries must
        // read null afterwards.
        cache.put("text", "kept", 1);
        cache.put("object", new ArrayList<String>(), 1);
        // An entry put without a lifetime survives the sleep and is gone only after remove.
        cache.put("forever", "kept");
        assertEquals("kept", cache.getAsString("text"));
        assertEquals(new ArrayList<String>(), cache.getAsObject("object"));
        Thread.sleep(1100);
        assertNull(cache.getAsString("text"));
        assertNull(cache.getAsObject("object"));
        assertEquals("kept", cache.getAsString("forever"));
        cache.remove("forever");
        assertNull(cache.getAsObject("forever"));
    }
}
