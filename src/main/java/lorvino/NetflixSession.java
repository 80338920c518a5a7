/*
 * Drives a member session with the Netflix website over one shared Apache HttpClient. login signs
 * in by form post and reads the account's RSS feed id, which the queue, at-home, recommendation
 * and tracking feeds then need. Lists come either from RSS feeds parsed as XML or from HTML pages
 * scraped with RegEx patterns, and each is returned as a map from numeric movie id to Movie. Queue
 * edits are form posts, and movie details come from a JSON request. Because the client is static,
 * its cookies and sign-in are shared by every instance until Dispose replaces it.
 */
package lorvino;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.PlainSocketFactory;
import org.apache.http.conn.Scheme;
import org.apache.http.conn.SchemeRegistry;
import org.apache.http.conn.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.lsd.regex.RegEx;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NetflixSession {

    /**
     * Runs a sign-in followed by a title search for "buck", printing each found title; any
     * Throwable is printed with its stack trace.
     */
    public static void main(String[] args) {
        NetflixSession nsf = new NetflixSession();
        try {
            // The client is static and shared: a fresh one here starts the program signed out.
            httpClient = new DefaultHttpClient();
            nsf.login("user@mail.example", "PASSWORD_PLACEHOLDER");

            HashMap<Long, Movie> movies = nsf.FindMovies("buck");
            for (Map.Entry<Long, Movie> entry : movies.entrySet()) {
                Movie m = entry.getValue();
                System.out.println("Movie: " + m.title);
            }

        } catch (Throwable t) {
            System.out.println(t);
            t.printStackTrace();
        }
    }
    /**
     * Static, so every NetflixSession instance shares one client and its session state.
     */
    private static DefaultHttpClient httpClient = new DefaultHttpClient();
    /**
     * Stays empty until login succeeds, so per-account feeds requested before then carry an empty
     * id.
     */
    protected String rssID = "";

    /**
     * Signs the shared client in by posting the login form, then checks the member home page and
     * stores the account's queue feed id; throws if the check fails.
     */
    public void login(String email, String password) throws Exception {
        HashMap<String, String> postFields = new HashMap<String, String>();
        postFields.put("email", email);
        postFields.put("password1", password);
        postFields.put("movieid", "");
        postFields.put("trkid", "");
        postFields.put("SubmitButton", "Click Here to Continue");
        postFields.put("RememberMe", "True");
        postFields.put("nextpage", "http://www.netflix.com/");

        // The login page is fetched first on the same client, so any cookies it sets are sent with
        // the form post that follows.
        WebRequestUtilities.MakeHttpGetRequest(httpClient, "http://www.netflix.com/Login");
        WebRequestUtilities.MakeHttpPostRequest(httpClient, "https://www.netflix.com/Login", postFields);

        String responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/MemberHome");
        // Login counts as successful only if the member home page is read and shows the Your
        // Account link; otherwise the exception carries just the email.
        if (responseText == null || !responseText.contains("<a href=\"http://www.netflix.com/YourAccount\">Your Account</a>")) {
            throw new Exception(email);
        }

        responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/RSSFeeds");

        RegEx regEx = RegEx.start().endsWith("href=\"").eq("http://rss.netflix.com/QueueRSS?id=").eqAnything().eq("\">").eqAnything().eq("<");

        // Only the first occurrence of group 3 is kept, as the id appended to every per-account
        // feed URL.
        String[] occurences = regEx.getAllOccurenceOfGroup(responseText, 3);

        rssID = occurences[0];

        System.out.println("rssID: " + rssID);
    }
    /**
     * Filled by setup with only the plain http scheme on port 80; null until then.
     */
    private static SchemeRegistry supportedSchemes;
    private static HttpParams defaultParameters = null;

    private static final HttpParams getParams() {
        return defaultParameters;
    }

    /**
     * Prepares the scheme registry and HTTP/1.1, UTF-8 parameters with Expect: 100-continue
     * enabled, which createHttpClient combines into a thread-safe client.
     */
    private static final void setup() {
        supportedSchemes = new SchemeRegistry();

        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));

        HttpParams params = new BasicHttpParams();
        // ... Set HTTP Protocol level parameters
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);
        defaultParameters = params;

    }

    /**
     * Requires setup to have run first; otherwise its parameters and scheme registry are null.
     */
    private static final HttpClient createHttpClient() {
        ClientConnectionManager ccm =
                new ThreadSafeClientConnManager(getParams(), supportedSchemes);
        DefaultHttpClient dhc = new DefaultHttpClient(ccm, getParams());
        return dhc;
    }

    /**
     * Builds only a request line for GET /Login over HTTP/1.1; no host or headers are set.
     */
    private static final HttpRequest createRequest() {
        HttpRequest req = new BasicHttpRequest("GET",
                "/Login",
                HttpVersion.HTTP_1_1);
        return req;
    }
    /*
     *
     *QUEUE ACTIONS
     *
     */

    public HashMap<Long, Movie> GetQueue() {
        // Per-account feeds append rssID, so they need a prior successful login.
        return GetMoviesFromRss("http://rss.netflix.com/QueueRSS?id=" + rssID);
    }

    public HashMap<Long, Movie> GetMoviesAtHome() {
        return GetMoviesFromRss("http://rss.netflix.com/AtHomeRSS?id=" + rssID);
    }

    public HashMap<Long, Movie> GetRecommendations() {
        return GetMoviesFromRss("http://rss.netflix.com/RecommendationsRSS?id=" + rssID);
    }

    public HashMap<Long, Movie> GetRecentlyShippedMovies() {
        // The tracking feed mixes shipped and received entries; the pattern keeps only titles
        // starting with "Shipped: " and strips that prefix, so "Shipped: Heat" becomes "Heat".
        return GetMoviesFromRss("http://rss.netflix.com/TrackingRSS?id=" + rssID, "^Shipped: (?<title>.+)");
    }

    public HashMap<Long, Movie> GetRecentlyReceivedMovies() {
        // Same feed as the shipped list, filtered to "Received: " entries instead.
        return GetMoviesFromRss("http://rss.netflix.com/TrackingRSS?id=" + rssID, "^Received: (?<title>.+)");
    }

    public HashMap<Long, Movie> GetNewReleases() {
        // New releases and the top 100 are public feeds, requested without rssID.
        return GetMoviesFromRss("http://rss.netflix.com/NewReleasesRSS");
    }

    public HashMap<Long, Movie> GetTop100() {
        return GetMoviesFromRss("http://rss.netflix.com/Top100RSS");
    }

    public Movie GetMovie(Long movieID) {
        
        // A null movieID fails here at toString before any request is made.
        JsonMovieDetails jsonDetails = (JsonMovieDetails)WebRequestUtilities.MakeJsonGetRequest(httpClient, "http://www.netflix.com/JSON/BobData?linkCtr=BOX&movieid=" + movieID.toString(), JsonMovieDetails.class);
        // Only the title is taken from the JSON; the other fields are ignored. Null when the
        // details can't be read.
        return jsonDetails == null ? null : new Movie(movieID, jsonDetails.title);
      
    }

    public HashMap<Long, Movie> FindMovies(String searchTerms) {
        //first get the # of matching results
        String responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/Search?v1=" + URLEncoder.encode(searchTerms) + "&type=title&row=0&dtl=1");
        // An unreadable first page yields an empty map rather than an error.
        if (responseText == null) {
            return new HashMap<Long, Movie>();
        }

        RegEx regEx = RegEx.start().endsWith("About ").eqAnything().eq(" results for");

        // The first occurrence of group 2, the text between "About " and " results for", is taken
        // as the total count.
        String[] occurences = regEx.getAllOccurenceOfGroup(responseText, 2);

        // The count is read without its thousands separators, as in "1,200".
        int totalMatches = Integer.parseInt(occurences[0].replace(",", ""));

        HashMap<Long, Movie> movies = new HashMap<Long, Movie>();

        // Results come 50 per page: for 120 matches the loop runs at 0, 50 and 100, reusing the
        // already fetched page for row 0 and requesting row=50 and row=100.
        for (int currentIndex = 0; currentIndex < totalMatches; currentIndex += 50) {
            if (currentIndex != 0) {
                responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/Search?v1=" + URLEncoder.encode(searchTerms) + "&type=title&row=" + currentIndex + "&dtl=1");
            }
            // Movies are keyed by id, so a film listed on two pages is kept once; a later page
            // that can't be read adds nothing.
            AddMoviesFromLinks(responseText, movies);
        }

        return movies;
    }

    /**
     * Adds the movies of a page's result links, as the search, watch-now and genre pages list them;
     * none when the page could not be read.
     */
    protected void AddMoviesFromLinks(String responseText, HashMap<Long, Movie> movies) {
        if (responseText == null) {
            return;
        }
        // Each match is a link into the Movie path; the code reads group 2 as the title and group
        // 4 as the id.
        RegEx regEx = RegEx.start().endsWith("<a href=\"http://www.netflix.com/Movie/").eqAnything().endsWith("/").eqAnything().endsWith("?");

        List<Map<Integer, String>> listOfMaps = regEx.getAllOccurencesOfGroups(responseText, new int[] {2, 4});

        for (Map<Integer, String> map : listOfMaps) {

            String title = map.get(2);
            String movieID = map.get(4);

            // A non-numeric id throws NumberFormatException out to the caller; a repeated id
            // replaces the earlier entry.
            movies.put(Long.parseLong(movieID), new Movie(Long.parseLong(movieID), title));

        }
    }

    public HashMap<Long, Movie> FindWatchableMovies(String searchTerms) {

        // Reads only the first page of watch-now results, whereas FindMovies pages through all
        // matches.
        String responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/WatchNowSearch?v1=" + URLEncoder.encode(searchTerms));

        HashMap<Long, Movie> movies = new HashMap<Long, Movie>();
        AddMoviesFromLinks(responseText, movies);

        return movies;



    }

    public List<Genre> GetGenres() {

        String responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/AllGenres");

        RegEx regEx = RegEx.start().endsWith("<a href=\"http://www.netflix.com/BrowseGenre?gid=").eqAnything().eq("\">").eqAnything().eq("</a>");

        // Group 2 is the genre id and group 4 its name.
        List<Genre> genres = new ArrayList<Genre>();
        // Checked after the pattern is built but before it is used, so an unreadable page gives an
        // empty list.
        if (responseText == null) {
            return genres;
        }
        for (Map<Integer, String> map : regEx.getAllOccurencesOfGroups(responseText, new int[] {2, 4})) {
            genres.add(new Genre(Long.parseLong(map.get(2)), map.get(4)));
        }
        return genres;
    }

    public HashMap<Long, Movie> BrowseGenre(Genre genre, Long pageNumber, boolean nextPageExists) {
        // Fetches just the requested page number of the genre; genre must not be null.
        String responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, "http://www.netflix.com/BrowseGenre?gid=" + genre.id + "&pn=" + pageNumber);

        HashMap<Long, Movie> movies = new HashMap<Long, Movie>();
        AddMoviesFromLinks(responseText, movies);
        return movies;
    }

    public void AddToQueue(Long movieID) {
        // Queue edits are posted to the site path named after the action, here with only the
        // movieid field.
        PostQueueChange("AddToQueue", movieID, null);
    }

    public void ReorderQueue(Long movieID, Integer newPosition) {
        // Only reordering sends a position field.
        PostQueueChange("ReorderQueue", movieID, newPosition);
    }

    public void DeleteFromQueue(Long movieID) {
        PostQueueChange("DeleteFromQueue", movieID, null);
    }

    /**
     * Posts a change of the signed-in account's queue; the position, where given, counts from 1.
     */
    protected void PostQueueChange(String action, Long movieID, Integer position) {
        HashMap<String, String> postFields = new HashMap<String, String>();
        // movieID must not be null; the position field is left out of the form when position is
        // null.
        postFields.put("movieid", movieID.toString());
        if (position != null) {
            postFields.put("position", position.toString());
        }
        WebRequestUtilities.MakeHttpPostRequest(httpClient, "http://www.netflix.com/" + action, postFields);
    }

    protected HashMap<Long, Movie> GetMoviesFromRss(String rssURL) {
        // No filter, so every item is kept with its full title.
        return GetMoviesFromRss(rssURL, null);
    }

    /**
     * Returns the feed's movies in its order, keyed by the id that ends each item's link. With a
     * matchRegex, only the items whose title it matches are kept, titled by its group "title".
     */
    protected HashMap<Long, Movie> GetMoviesFromRss(String rssURL, String matchRegex) {
        // LinkedHashMap keeps feed order; a repeated id keeps its first position but takes the
        // later title.
        HashMap<Long, Movie> movies = new LinkedHashMap<Long, Movie>();
        Pattern pattern = matchRegex == null ? null : Pattern.compile(matchRegex);
        try {
            // Any failure here or below, such as an unreadable feed, malformed XML or a link not
            // ending in digits, is logged and the movies read so far are returned.
            String responseText = WebRequestUtilities.MakeHttpGetRequestTextOnly(httpClient, rssURL);
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(responseText))).getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String title = item.getElementsByTagName("title").item(0).getTextContent();
                // The link is trimmed so surrounding whitespace does not end up in the parsed id.
                String link = item.getElementsByTagName("link").item(0).getTextContent().trim();
                if (pattern != null) {
                    Matcher matcher = pattern.matcher(title);
                    if (!matcher.find()) {
                        continue;
                    }
                    // matchRegex must define a named group "title"; its match replaces the whole
                    // item title.
                    title = matcher.group("title");
                }
                // The id is everything after the last slash: a link ending in "/70011" gives
                // 70011.
                Long movieID = Long.parseLong(link.substring(link.lastIndexOf('/') + 1));
                movies.put(movieID, new Movie(movieID, title));
            }
        } catch (Exception ex) {
            Logger.getLogger(NetflixSession.class.getName()).log(Level.SEVERE, null, ex);
        }
        return movies;
    }

    /**
     * Releases the session: the shared client's connections are shut down and a fresh client,
     * signed out, takes its place.
     */
    public void Dispose()
    {
        // Because the client is static, this signs out every NetflixSession instance, not only
        // this one.
        httpClient.getConnectionManager().shutdown();
        httpClient = new DefaultHttpClient();
    }
}
