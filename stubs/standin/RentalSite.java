/*
 * Answers requests for the site's www and rss host names with one handler. handle merges the query
 * and body parameters and finds the signed-in account through the SessionId cookie in sessions,
 * which Login fills. It then sends rss-host paths to feed and all other paths to page, and a null
 * result becomes a 404 "Not found". Queue changes are written back into the shared data object, so
 * the feeds built afterwards show them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the movie-rental web site that NetflixSession talks to, which can't be had here.
 * It serves the site's www host over http on port 80 and https on 443 (key in stubs/site.p12),
 * and its rss host over http, on 127.0.0.1 only; stubs/hosts points both host names there. Every
 * page is computed from a data file (stubs/site.json unless another is named): movies, genres
 * and accounts with their lists. Ports 80 and 443 need root.
 */
public class RentalSite implements HttpHandler {

    private static final String WWW = "http://www.netflix.com/";
    private static final char[] KEY_PASSWORD = "changeit".toCharArray();

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();

    private RentalSite(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/site.json";
        start(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
    }

    /**
     * Starts the http and https servers on the data, which the queue changes then update.
     */
    public static void start(JSONObject data) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/site.p12"), KEY_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));

        RentalSite site = new RentalSite(data);
        for (HttpServer server : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", site);
            server.start();
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        addParams(exchange.getRequestURI().getRawQuery(), params);
        addParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        JSONObject account = cookie == null ? null : sessions.get(cookie.replaceAll(".*SessionId=([^;]*).*", "$1"));
        String path = exchange.getRequestURI().getPath().substring(1);

        String page = exchange.getRequestHeaders().getFirst("Host").startsWith("rss.")
                ? feed(path.replace("RSS", ""), params.get("id")) : page(path, params, account, exchange);
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String page(String path, Map<String, String> params, JSONObject account, HttpExchange exchange) {
        String terms = params.getOrDefault("v1", "").toLowerCase();
        switch (path) {
        case "Login":
            if (!exchange.getRequestMethod().equals("POST")) {
                return "<form method=\"post\" action=\"https://www.netflix.com/Login\"><input name=\"email\"><input name=\"password1\" type=\"password\"></form>";
            }
            // A failed sign-in ends the session that the client had.
            JSONObject member = find(data.getJSONArray("accounts"), "email", params.get("email"));
            boolean signedIn = member != null && member.getString("password").equals(params.get("password1"));
            String sessionID = signedIn ? UUID.randomUUID().toString() : "";
            if (signedIn) {
                sessions.put(sessionID, member);
            }
            exchange.getResponseHeaders().add("Set-Cookie", "SessionId=" + sessionID + "; Path=/");
            return signedIn ? "Welcome back." : "The email or the password is wrong.";
        case "MemberHome":
            return account == null ? "<a href=\"" + WWW + "Login\">Sign In</a>" : "<a href=\"" + WWW + "YourAccount\">Your Account</a>";
        case "RSSFeeds":
            return account == null ? "" : "<a href=\"http://rss.netflix.com/QueueRSS?id=" + account.getString("feedId") + "\">Queue</a>\n";
        case "Search":
            List<JSONObject> found = movies(movie -> title(movie).contains(terms));
            return String.format(Locale.US, "About %,d results for %s\n", found.size(), terms) + links(found, Integer.parseInt(params.get("row")));
        case "WatchNowSearch":
            return links(movies(movie -> movie.getBoolean("watchNow") && title(movie).contains(terms)), 0);
        case "AllGenres":
            StringBuilder genres = new StringBuilder();
            for (Object genre : data.getJSONArray("genres")) {
                genres.append("<a href=\"" + WWW + "BrowseGenre?gid=" + ((JSONObject) genre).get("id") + "\">" + ((JSONObject) genre).getString("name") + "</a>\n");
            }
            return genres.toString();
        case "BrowseGenre":
            JSONObject genre = find(data.getJSONArray("genres"), "id", params.get("gid"));
            return genre == null ? null : links(movies(movie -> movie.getString("genre").equals(genre.getString("name"))), (Integer.parseInt(params.get("pn")) - 1) * 50);
        case "JSON/BobData":
            JSONObject movie = movie(Long.valueOf(params.get("movieid")));
            return movie == null ? null : new JSONObject(movie, "id", "title", "year", "genre").put("starClarityData", new JSONObject().put("average", movie.get("rating"))).toString();
        case "AddToQueue":
        case "ReorderQueue":
        case "DeleteFromQueue":
            if (account == null) {
                return "Sign in to change your Queue.";
            }
            List<Long> queue = ids(account, "Queue");
            Long movieID = Long.valueOf(params.get("movieid"));
            if (path.equals("AddToQueue") && !queue.contains(movieID) && movie(movieID) != null) {
                queue.add(movieID);
            }
            if (path.equals("DeleteFromQueue")) {
                queue.remove(movieID);
            }
            if (path.equals("ReorderQueue") && queue.remove(movieID)) {
                queue.add(Math.min(Integer.parseInt(params.get("position")) - 1, queue.size()), movieID);
            }
            account.put("Queue", queue);
            return "Your Queue has been updated.";
        default:
            return null;
        }
    }

    /**
     * An RSS feed: the account's list of that name (Tracking: its Shipped and Received lists), or
     * for everyone the 100 newest (NewReleases) or best rated (Top100) movies.
     */
    private String feed(String name, String feedID) {
        StringBuilder items = new StringBuilder();
        if (name.equals("NewReleases") || name.equals("Top100")) {
            List<JSONObject> all = movies(movie -> true);
            all.sort(Comparator.comparingDouble(movie -> -movie.getDouble(name.equals("Top100") ? "rating" : "year")));
            for (JSONObject movie : all.subList(0, Math.min(100, all.size()))) {
                addItem(items, "", movie);
            }
        }
        JSONObject account = find(data.getJSONArray("accounts"), "feedId", feedID);
        for (String list : name.equals("Tracking") ? new String[] {"Shipped", "Received"} : new String[] {name}) {
            for (Long movieID : ids(account, list)) {
                addItem(items, name.equals("Tracking") ? list + ": " : "", movie(movieID));
            }
        }
        return "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>" + name + "</title>\n" + items + "</channel></rss>\n";
    }

    private static void addItem(StringBuilder items, String prefix, JSONObject movie) {
        String title = (prefix + movie.getString("title")).replace("&", "&amp;").replace("<", "&lt;");
        items.append("<item><title>" + title + "</title><link>" + url(movie) + "</link></item>\n");
    }

    /** One result link a line, 50 from the given row on. */
    private static String links(List<JSONObject> movies, int row) {
        StringBuilder links = new StringBuilder();
        for (JSONObject movie : movies.subList(Math.min(row, movies.size()), Math.min(row + 50, movies.size()))) {
            links.append("<a href=\"" + url(movie) + "?lnkctr=srl\">" + movie.getString("title") + "</a>\n");
        }
        return links.toString();
    }

    private static String url(JSONObject movie) {
        return WWW + "Movie/" + movie.getString("title").replaceAll("[^A-Za-z0-9]+", "_") + "/" + movie.get("id");
    }

    private static String title(JSONObject movie) {
        return movie.getString("title").toLowerCase();
    }

    private List<JSONObject> movies(Predicate<JSONObject> matches) {
        List<JSONObject> movies = new ArrayList<JSONObject>();
        for (Object movie : data.getJSONArray("movies")) {
            if (matches.test((JSONObject) movie)) {
                movies.add((JSONObject) movie);
            }
        }
        return movies;
    }

    private JSONObject movie(Long movieID) {
        return find(data.getJSONArray("movies"), "id", movieID.toString());
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (Object object : array) {
            if (String.valueOf(((JSONObject) object).opt(key)).equals(value)) {
                return (JSONObject) object;
            }
        }
        return null;
    }

    private static List<Long> ids(JSONObject account, String list) {
        List<Long> ids = new ArrayList<Long>();
        JSONArray array = account == null ? null : account.optJSONArray(list);
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private static void addParams(String query, Map<String, String> params) {
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }
}
