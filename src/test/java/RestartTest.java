/*
 * RestartRun runs twice in child JVMs sharing one fresh user.home, so their file record stores
 * carry over: the first reads, bookmarks, changes options and exits, and the second reports what
 * it opened with and must end by auto-off 8 to 12 s later.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class RestartTest
{
	private static String run(File home, String mode) throws Exception
	{
		final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "RestartRun", mode).redirectErrorStream(true).start();
		final InputStream in = process.getInputStream();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		// Output is read to its end before waitFor, stderr merged in, so the child cannot stall on
		// a full pipe.
		for ( int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		process.waitFor();
		return out.toString();
	}


	@Test
	public void exitSavesAndTheNextStartOpensTheBookAsItWasLeft() throws Exception
	{
		final File home = Files.createTempDirectory("phone").toFile();
		assertTrue(run(home, "read").contains("exited=true"));
		final String report = run(home, "report");
		assertTrue(report, report.contains("page=35 furthest=40 codepage=2 fontcodepage=2 bookmark=Keep@35 justify=false autooff=15"));
		final int ended = Integer.parseInt(report.replaceAll("(?s).*ended after (\\d+) s.*", "$1"));
		assertTrue(report, ended >= 8 && ended <= 12);
	}
}
