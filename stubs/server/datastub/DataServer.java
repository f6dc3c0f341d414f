package datastub;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the servers the app downloads from (utool-data.example and the card picture
 * host), which can't be reached here. It answers HTTP proxy requests (absolute URLs) on
 * 127.0.0.1, and sets the JVM's http.proxyHost/http.proxyPort so that the app's
 * HttpURLConnection comes to it with the URLs the code writes. It serves stubs/data: info.txt,
 * the card database and the tournament database (each built from its SQL file and zipped as the
 * app expects) and card.png for every url_name in the card database. Other paths get 404.
 * Runs inside Robolectric, whose SQLite builds the databases.
 */
public final class DataServer {

    public static final String INFO_URL = "http://utool-data.example/utool_db/VG/info.txt";
    public static final String CARD_DB_URL = "http://utool-data.example/utool_db/VG/card_info.zip";
    public static final String TOURNAMENT_URL = "http://utool-data.example/UTool/VGTournament.zip";
    public static final String PICTURE_URL = "http://cf-vanguard.com/jsp-material/cardimages/";

    private static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));

    private static DataServer sInstance;

    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    private DataServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /** Starts the server once, (re)loads every file from stubs/data and points the JVM at it. */
    public static synchronized DataServer start() {
        try {
            if (sInstance == null) {
                sInstance = new DataServer();
            }
            sInstance.load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sInstance.mServer.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return sInstance;
    }

    /** Replaces what a URL answers. */
    public void put(String url, byte[] body) {
        mFiles.put(url, body);
    }

    /** Makes a URL answer 404. */
    public void remove(String url) {
        mFiles.remove(url);
    }

    private void load() throws IOException {
        mFiles.clear();
        put(INFO_URL, Files.readAllBytes(new File(DATA, "info.txt").toPath()));
        File tmp = Files.createTempDirectory("datastub").toFile();
        File cards = buildDatabase(new File(DATA, "cards.sql"), new File(tmp, "card_info.db"));
        put(CARD_DB_URL, zip("card_info.db", cards));
        put(TOURNAMENT_URL, zip("tournament_tmp.db",
                buildDatabase(new File(DATA, "tournament.sql"), new File(tmp, "tournament_tmp.db"))));
        byte[] picture = Files.readAllBytes(new File(DATA, "card.png").toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(cards.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT url_name FROM card_list", null)) {
            while (c.moveToNext()) {
                put(PICTURE_URL + c.getString(0), picture);
            }
        } finally {
            db.close();
        }
    }

    private static File buildDatabase(File sql, File out) throws IOException {
        StringBuilder statement = new StringBuilder();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(out, null);
        try {
            for (String line : Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("--")) {
                    continue;
                }
                statement.append(line).append('\n');
                if (line.endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        } finally {
            db.close();
        }
        return out;
    }

    private static byte[] zip(String entry, File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        byte[] body = "GET".equals(exchange.getRequestMethod()) ? mFiles.get(url) : null;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }
}
