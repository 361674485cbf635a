/*
 * Asks a program behind a telnet-style menu to shut down: it connects over a plain TCP socket,
 * picks a menu item (5 unless given), confirms with "j" and turns the outcome into an exit code.
 * main parses one to three arguments (port; host and port; host, port and item) and calls
 * sendQuitCmd, which waits for a prompt line before each write. A normal return from sendQuitCmd
 * counts as failure; only an IOException whose message ends with "Connection reset" counts as
 * success.
 */
package de.evverel.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ApplikationUeberTelnetBeenden
{
	public static int              SEND_TIMEOUT = 300;
	public static String           PROMPT       = "? ";

	public static void main(String[] args)
	{
		String host = "localhost";
		int portNum = 0;
		// Kept for the one- and two-argument forms; only a third argument replaces it.
		int menuepunkt = 5; 	// Menuepunkt 5 vom Telnetmodul
		
		if (args.length == 1)
		{
			try
			{
				portNum = Integer.parseInt(args[0]);
			}
			catch(NumberFormatException e)
			{
				System.out.println("Fehler: keine gueltige Portnummer: " + args[0]);
				System.exit(1);
			}
		}
		else if (args.length == 2)
		{
			host = args[0];
		
			try
			{
				portNum = Integer.parseInt(args[1]);
			}
			catch(NumberFormatException e)
			{
				System.out.println("Fehler: keine gueltige Portnummer: " + args[1]);
				System.exit(1);
			}
		}
		else if (args.length == 3)
		{
			host = args[0];
		
			try
			{
				portNum = Integer.parseInt(args[1]);
			}
			catch(NumberFormatException e)
			{
				System.out.println("Fehler: keine gueltige Portnummer: " + args[1]);
				System.exit(1);
			}
			try
			{
				menuepunkt = Integer.parseInt(args[2]);
			}
			catch(NumberFormatException e)
			{
				System.out.println("Fehler: kein gueltiger Menuepunkt: " + args[2]);
				System.exit(1);
			}
		}
		else
		{
			System.out.println("Keine Parameter angegeben. Parameter 'host' 'port' 'menuepunkt'");
			System.exit(1);
		}

		try
		{
			sendQuitCmd(host, portNum, menuepunkt);
			// Reaching here means the peer answered or closed normally instead of resetting the
			// connection.
			System.out.println("Fehler: Pua unter " + host + ":" + portNum + " nicht beendet.");
			System.exit(1);
		}
		catch (UnknownHostException e)
		{
			System.out.println("Fehler: Host '" + host + "' nicht gefunden");
			System.exit(1);
		}
		catch (SocketTimeoutException e)
		{
			System.out.println("Fehler: Keine Antwort vom Archivsystem unter " + host + ":" + portNum);
			System.exit(1);
		}
		catch (IOException e)
		{
			// An EOFException thrown by readPrompt also lands here and is reported as an error.
			if ( e.getMessage().endsWith("Connection reset") )
			{
				System.out.println("OK - Pua unter " + host + ":" + portNum + " beendet.");
				System.exit(0);				
			}
			
			System.out.println("Fehler: Kommunikation mit Telnet unter " + host + ":" + portNum +  " fehlgeschlagen: "+ e.getMessage());
			System.exit(1);
		}
	}
	
	public static void sendQuitCmd(String host, int port, int menuepunkt) throws UnknownHostException, IOException
	{
		try (Socket connection = new Socket(host, port))
		{
			connection.setSoTimeout(SEND_TIMEOUT * 1000);

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter( connection.getOutputStream() ) );
			BufferedReader in  = new BufferedReader(new InputStreamReader(  connection.getInputStream() ) );

			readPrompt(in);
		
			write(out, String.format("%d", menuepunkt) );

			readPrompt(in);
		
			write(out, "j");
		
			// A reset while waiting for this line is the expected success signal.
			in.readLine();
		}
	}
	private static void readPrompt(BufferedReader in) throws IOException
	{
		String line;
		while ( (line = in.readLine()) != null && ! line.endsWith(PROMPT) );
		if (line == null)
		{
			throw new EOFException("Verbindung vom Telnetmodul geschlossen");
		}
	}
	private static void write(BufferedWriter out, String s) throws IOException
	{
		// Ends the line and flushes so the peer receives it before the next prompt is read.
		out.write(s);
		out.newLine();
		out.flush();
	}
}
