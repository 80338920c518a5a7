/*
 * Holds rating, prediction, average and customer name, all kept as text.
 */
package lorvino;

public class JsonRatingData {

    public String rating;
    public String prediction;
    public String custName;
    public String average;
}
