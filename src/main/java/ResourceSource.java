/*
 * Opens resource paths through AppUtils and closes streams, ignoring any exception thrown on
 * close.
 */
import java.io.InputStream;

final class ResourceSource implements StreamSource
{
	private String url = null;

	ResourceSource(String url)
	{
		this.url = url;
	}


	public final InputStream openStream()
	{
		return AppUtils.openResource(url);
	}


	public final void closeStream(InputStream in)
	{
		try {
			in.close();
		} catch ( final Exception e ) {
		}
	}
}
