/*
 * Holds one movie's details as read from JSON; NetflixSession reads only its title into a Movie.
 */
package lorvino;

public class JsonMovieDetails {

    public String id;
    public String title;
    public String mpaa;
    public String year;
    public String synopsis;
    public String genre;
    public JsonPerson[] starring;
    public JsonPerson[] directors;
    public int ratedPredictCount;
    public JsonRatingData starClarityData;
}
