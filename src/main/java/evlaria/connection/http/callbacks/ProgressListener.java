package evlaria.connection.http.callbacks;

/**
 * Listener handed along with image uploads. The request executor reports no upload progress to it.
 */
public interface ProgressListener {
}
