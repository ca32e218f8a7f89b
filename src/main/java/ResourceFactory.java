/**
 * Opens a resource URL by stripping its "resource:" prefix and wrapping it.
 */
public final class ResourceFactory
{
	public static final BufferedStreamReader openResource(String url) throws Exception
	{
		return new BufferedStreamReader(url, new ResourceSource(url.substring("resource:".length())), false);
	}

}
