/*
 * Holds a person's numeric id and name within movie details JSON.
 */
package lorvino;

public class JsonPerson {

    public int id;
    public String name;
}
