/*
 * Declares a public class with no fields, methods or interfaces.
 */
package lorvino;

public class NetflixRSSQueueItemComparator
{
}
