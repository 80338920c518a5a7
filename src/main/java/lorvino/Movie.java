package lorvino;

/**
 * A film as the session's searches, feeds and details return it.
 */
public class Movie {

    public Long id;
    public String title;

    public Movie(Long id, String title) {
        this.id = id;
        this.title = title;
    }
}
