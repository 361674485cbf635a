// Stand-in for the telnet module of the Pua archive system, which can't be had here; not the real
// module. A plain menu server on loopback that ends itself on the confirmed quit item.
// Start: java stubs/PuaTelnetModul.java PORT [MENUEPUNKT]   (quit item defaults to 5)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PuaTelnetModul
{
	public static void main(String[] args) throws IOException
	{
		String quit = args.length > 1 ? args[1] : "5";
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Telnetmodul lauscht auf Port " + server.getLocalPort());
		while (true)
		{
			Socket connection = server.accept();
			try
			{
				if (serve(connection, quit))
				{
					// Ends as the archive system does: the connection is reset, then the process exits.
					connection.setSoLinger(true, 0);
					connection.close();
					System.exit(0);
				}
			}
			catch (IOException e)
			{
				// A connection closed by the other side is simply dropped.
			}
			connection.close();
		}
	}

	// Returns true once the quit item is confirmed with "j", false when the other side closed.
	private static boolean serve(Socket connection, String quit) throws IOException
	{
		BufferedReader in  = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		PrintWriter    out = new PrintWriter(connection.getOutputStream(), true);
		while (true)
		{
			out.println("Pua Telnetmodul");
			out.println(quit + " - Pua beenden");
			out.println("Auswahl? ");
			String item = in.readLine();
			if (item == null)
			{
				return false;
			}
			if (!item.trim().equals(quit))
			{
				out.println("Unbekannter Menuepunkt: " + item);
				continue;
			}
			out.println("Pua wirklich beenden (j/n)? ");
			String answer = in.readLine();
			if (answer == null)
			{
				return false;
			}
			if (answer.trim().equals("j"))
			{
				return true;
			}
			out.println("Pua wird nicht beendet.");
		}
	}
}
