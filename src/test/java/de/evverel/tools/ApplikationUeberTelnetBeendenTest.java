/*
 * Tests the ApplikationUeberTelnetBeenden command-line tool end to end by starting its main in a
 * separate JVM and checking its exit code and trimmed output. One test launches the menu server
 * from stubs/PuaTelnetModul.java on a free port and expects the tool to end it. The other tests
 * check argument errors and connection failures. The last one calls sendQuitCmd directly after
 * lowering the static SEND_TIMEOUT.
 */
package de.evverel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ApplikationUeberTelnetBeendenTest
{
	@Test(timeout = 60000)
	public void beendetDenStandIn() throws Exception
	{
		int port = freePort();
		Process modul = java("stubs/PuaTelnetModul.java", String.valueOf(port));
		try
		{
			// Waits until the stand-in says that it listens.
			new BufferedReader(new InputStreamReader(modul.getInputStream())).readLine();
			// 3 is no quit item, so the stand-in keeps running.
			assertEquals("Fehler: Pua unter localhost:" + port + " nicht beendet.", runTool(1, "localhost", String.valueOf(port), "3"));
			// Exit code 0 is expected when only host and port are given, and the waitFor below
			// then confirms that the server process really exited.
			assertEquals("OK - Pua unter localhost:" + port + " beendet.", runTool(0, "localhost", String.valueOf(port)));
			assertTrue(modul.waitFor(10, TimeUnit.SECONDS));
		}
		finally
		{
			// This runs in finally so that a failed assertion does not leave the server process
			// running and holding the port.
			modul.destroyForcibly();
		}
	}

	@Test(timeout = 60000)
	public void argumentFehler() throws Exception
	{
		assertEquals("Keine Parameter angegeben. Parameter 'host' 'port' 'menuepunkt'", runTool(1));
		assertEquals("Fehler: keine gueltige Portnummer: abc", runTool(1, "abc"));
		// A valid port number is passed here so that only the menu item "x" is rejected.
		assertEquals("Fehler: kein gueltiger Menuepunkt: x", runTool(1, "localhost", "1", "x"));
	}

	@Test(timeout = 60000, expected = SocketTimeoutException.class)
	public void verbindungsFehler() throws Exception
	{
		int port = freePort();
		// Nothing listens on the port that freePort released, so only the message prefix is
		// compared, because the exception text that follows can vary.
		assertTrue(runTool(1, "localhost", String.valueOf(port)).startsWith("Fehler: Kommunikation mit Telnet unter localhost:" + port + " fehlgeschlagen: "));

		// SEND_TIMEOUT is static and is never reset, so any later test in this JVM also runs with
		// the value 1.
		ApplikationUeberTelnetBeenden.SEND_TIMEOUT = 1;
		// The socket accepts connections through its backlog but never writes, so a read that
		// waits for a prompt can only time out.
		try (ServerSocket stumm = new ServerSocket(0))
		{
			// The listener never writes a prompt.
			ApplikationUeberTelnetBeenden.sendQuitCmd("localhost", stumm.getLocalPort(), 5);
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private static Process java(String... args) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(args));
		// Standard error is merged into the stream returned by getInputStream, so error messages
		// count as printed output as well.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	// Runs the tool's main as its own process and returns what it printed.
	private static String runTool(int exitCode, String... args) throws Exception
	{
		List<String> command = new ArrayList<>(Arrays.asList("-cp", "target/classes", ApplikationUeberTelnetBeenden.class.getName()));
		command.addAll(Arrays.asList(args));
		Process tool = java(command.toArray(new String[0]));
		try
		{
			// Output is read only after the process has ended, which must happen within 20
			// seconds.
			assertTrue(tool.waitFor(20, TimeUnit.SECONDS));
			assertEquals(exitCode, tool.exitValue());
			return new String(tool.getInputStream().readAllBytes()).trim();
		}
		finally
		{
			tool.destroyForcibly();
		}
	}
}
