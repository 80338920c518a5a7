/*
 * Checks NetflixSession end to end against a local HTTP and HTTPS site that is built from
 * stubs/site.json plus extra titles. That site is started once for the whole class, and its data
 * object is shared by every test. Queue changes made by one test stay in place for the tests after
 * it. Tests that need an account sign in through signedIn; the searches, genre pages and movie
 * details need no sign-in.
 */
package lorvino;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RentalSite;

/**
 * Runs the session against the rental-site stand-in, on its data plus 1,050 titles for paging.
 */
public class NetflixSessionTest {

    private static final String EMAIL = "user@mail.example";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    @BeforeClass
    public static void startSite() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/site.json")), "UTF-8"));
        // The 1050 added movies have ids 1000 to 2049 and titles "Paging 0" to "Paging 1049". They
        // are more than 21 result pages of 50, and their count is printed as "1,050", so the
        // paging and separator handling are both exercised.
        for (int i = 0; i < 1050; i++) {
            data.getJSONArray("movies").put(new JSONObject().put("id", 1000 + i).put("title", "Paging " + i)
                    .put("year", 1900).put("genre", "Paging").put("rating", 1.0).put("watchNow", false));
        }
        RentalSite.start(data);
    }

    private static NetflixSession signedIn() throws Exception {
        NetflixSession session = new NetflixSession();
        session.login(EMAIL, PASSWORD);
        return session;
    }

    @Test
    public void loginReadsTheFeedIdOrThrowsWithTheEmail() throws Exception {
        // The expected value is the feed id of the signed-in account in the data file.
        assertEquals("P1234567", signedIn().rssID);
        // A wrong password and an empty one both get the site's failure page and an empty
        // SessionId cookie, and login is expected to throw with the email as its message.
        for (String wrong : new String[] {"wrong", ""}) {
            try {
                new NetflixSession().login(EMAIL, wrong);
                fail("signed in with " + wrong);
            } catch (Exception e) {
                assertEquals(EMAIL, e.getMessage());
            }
        }
    }

    @Test
    public void findMoviesReadsEveryPageOfACountWithSeparators() {
        // The site lowercases the terms and the titles before matching, so "paging" finds every
        // added title.
        HashMap<Long, Movie> movies = new NetflixSession().FindMovies("paging");
        assertEquals(1050, movies.size());
        // The id 2049 is 1000 + 1049. The title has an underscore because the result link's URL
        // turns every run of non-alphanumeric characters into "_", and the expected title is the
        // one from that URL.
        assertEquals("Paging_1049", movies.get(2049L).title);
    }

    @Test
    public void getMovieReadsTheTitleFromTheJsonOrGivesNull() {
        assertEquals("Harbor Lights", new NetflixSession().GetMovie(105L).title);
        // Id 999 is not in the data, so the details page answers 404.
        assertNull(new NetflixSession().GetMovie(999L));
        // The request to port 1 on localhost is expected to give null because no JSON comes back
        // from it.
        assertNull(WebRequestUtilities.MakeJsonGetRequest(new DefaultHttpClient(), "http://localhost:1/", JsonMovieDetails.class));
    }

    @Test
    public void makeJsonPostRequestReadsTheDetails() {
        // The form map is empty, and the movie id travels in the URL query, which the site merges
        // with the body parameters.
        JsonMovieDetails details = (JsonMovieDetails) WebRequestUtilities.MakeJsonPostRequest(new DefaultHttpClient(),
                "http://www.netflix.com/JSON/BobData?linkCtr=BOX&movieid=101", new HashMap<String, String>(), JsonMovieDetails.class);
        assertEquals("Young Buck", details.title);
        // The site copies the movie's rating into starClarityData.average, and the test expects it
        // back as the string "3.9".
        assertEquals("3.9", details.starClarityData.average);
    }

    @Test
    public void getQueueReadsTheFeedInQueueOrder() throws Exception {
        HashMap<Long, Movie> queue = signedIn().GetQueue();
        // The key set is compared as a list, so the returned map must iterate in the order of the
        // feed.
        assertEquals(Arrays.asList(106L, 101L, 104L), new ArrayList<Long>(queue.keySet()));
        assertEquals("Young Buck", queue.get(101L).title);
    }

    @Test
    public void trackingFeedSplitsIntoShippedAndReceived() throws Exception {
        NetflixSession session = signedIn();
        // The Tracking feed prefixes each title with "Shipped: " or "Received: ", and the test
        // expects the title without that prefix.
        HashMap<Long, Movie> shipped = session.GetRecentlyShippedMovies();
        assertEquals(Collections.singleton(107L), shipped.keySet());
        assertEquals("Last Call at Dawn", shipped.get(107L).title);
        assertEquals(Collections.singleton(103L), session.GetRecentlyReceivedMovies().keySet());
    }

    @Test
    public void findWatchableMoviesReadsTheWatchNowResults() {
        // Only movies that are both watchable now and have "buck" in their title are expected.
        assertEquals(new HashSet<Long>(Arrays.asList(101L, 103L)), new NetflixSession().FindWatchableMovies("buck").keySet());
    }

    @Test
    public void getGenresReadsTheGenresAndOneIsBrowsed() {
        // Index 3 is the fourth genre in the order of the data file.
        Genre western = new NetflixSession().GetGenres().get(3);
        assertEquals("Western", western.name);
        // Page 1 starts at row 0, which is (1 - 1) * 50.
        assertEquals(new HashSet<Long>(Arrays.asList(102L, 108L)), new NetflixSession().BrowseGenre(western, 1L, false).keySet());
    }

    @Test
    public void queueChangesShowInTheQueue() throws Exception {
        NetflixSession session = signedIn();
        List<Long> queue = new ArrayList<Long>(session.GetQueue().keySet());
        session.AddToQueue(105L);
        // The add appends 105 at the end of the queue. Position 1 then moves it to index 0,
        // because the site removes the id and reinserts it at min(position - 1, size).
        session.ReorderQueue(105L, 1);
        queue.add(0, 105L);
        assertEquals(queue, new ArrayList<Long>(session.GetQueue().keySet()));
        // Deleting 105 puts the shared queue back as it was, so later tests see the same queue.
        session.DeleteFromQueue(105L);
        queue.remove(0);
        assertEquals(queue, new ArrayList<Long>(session.GetQueue().keySet()));
    }

    @Test
    public void disposeEndsTheSignIn() throws Exception {
        NetflixSession session = signedIn();
        // GetQueue still works after Dispose because the feed needs only the id, not the cookie.
        // The add is expected to be refused as not signed in.
        session.Dispose();
        session.AddToQueue(108L);
        assertFalse(session.GetQueue().containsKey(108L));
    }
}
