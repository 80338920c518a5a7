package lorvino;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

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
        assertEquals("P1234567", signedIn().rssID);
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
        HashMap<Long, Movie> movies = new NetflixSession().FindMovies("paging");
        assertEquals(1050, movies.size());
        assertEquals("Paging_1049", movies.get(2049L).title);
    }

    @Test
    public void getMovieReadsTheTitleFromTheJson() {
        assertEquals("Harbor Lights", new NetflixSession().GetMovie(105L).title);
    }

    @Test
    public void makeJsonPostRequestReadsTheDetails() {
        JsonMovieDetails details = (JsonMovieDetails) WebRequestUtilities.MakeJsonPostRequest(new DefaultHttpClient(),
                "http://www.netflix.com/JSON/BobData?linkCtr=BOX&movieid=101", new HashMap<String, String>(), JsonMovieDetails.class);
        assertEquals("Young Buck", details.title);
        assertEquals("3.9", details.starClarityData.average);
    }
}
