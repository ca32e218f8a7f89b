public final class ResourceFactory
{
	public static final BufferedStreamReader openResource(String url)
	{
		return new BufferedStreamReader(url, new ResourceSource(url.substring("resource:".length())), false);
	}

}
