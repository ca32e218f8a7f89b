import java.io.InputStream;

/**
 * A source that a <code>BufferedStreamReader</code> opens and closes
 * sequential streams from.
 */
public interface StreamSource
{
	/**
	 * Opens a new sequential stream from the start of the source.
	 */
	public InputStream openStream();


	/**
	 * Releases a stream that openStream returned.
	 */
	public void closeStream(InputStream in);
}
