package lorvino;

/**
 * One genre of the AllGenres page, as GetGenres returns it and BrowseGenre takes it.
 */
public class Genre {

    public Long id;
    public String name;

    public Genre(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
