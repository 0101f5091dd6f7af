/*
 * Keeps a chat client connected to an IRC server from an Android service and passes messages
 * between the server and the rest of the app. onHandleIntent loads the stored login data, then
 * starts IrcClient. IrcClient reconnects in a loop, registers a nick, answers pings and follows
 * channel-full redirects. It formats each message sent to the current channel as HTML and sends it
 * out as a broadcast. For each connection a ChatSender thread polls the stored outgoing message,
 * then sends it to the channel or turns it into a colour command. Both threads share the outer
 * fields, such as channel, the user's id, hash and name, vipActive and lastMessage.
 */
package org.obbefen.dev.obbefen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IRCConnection extends IntentService
{
	
	/**
	 * Socket of the current connection, replaced on every reconnect; ChatSender keeps its own
	 * reference to the socket it was built with.
	 */
	public Socket s;
	
	public String userName;
	public String userHash;
	public String userId;
	public String senderNick;
	public String senderHost;
	public String senderIdent;
	public String text;
	public String channel;
	
	/**
	 * Set true in onHandleIntent unless "vipleft" is exactly "OFF", so a missing preference also
	 * enables it; no shown code resets it to false.
	 */
	public boolean vipActive = false;
	
	public SharedPreferences prefs;
	
	/**
	 * Last outgoing text ChatSender handled; it stops the same stored "msg" from being sent again
	 * on every poll.
	 */
	public String lastMessage;
	public String message;
	public String color;
	

	public IRCConnection()
	{
		super("IRCConnection");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Starts the client thread and returns; that thread keeps running after this method ends.
		prefs = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
		userHash = prefs.getString("hash","");
		userId = prefs.getString("id","");
		
		if (!prefs.getString("vipleft","").equals("OFF"))
				vipActive = true;	
		
		IrcClient client = new IrcClient();
		client.start();
	}
	
	class IrcClient extends Thread
	{
		public String nickOf(String ircString)
		{
			// Takes the text between the first ":" and the first "!", then drops the "v[" prefix
			// this client puts on nicks, e.g. ":v[alice|!42@h PRIVMSG #c :hi" gives "alice|".
			return ircString.substring(ircString.indexOf(":") + 1, ircString.indexOf("!")).replace("v[","");
		}
		
		public String identOf(String ircString)
		{
			return ircString.substring(ircString.indexOf("!") + 1, ircString.indexOf("@"));
		}
		
		public String hostOf(String ircString)
		{
			// Ends one character before "PRIVMSG" to skip the separating space, e.g. "@h.x
			// PRIVMSG" gives "h.x".
			return ircString.substring(ircString.indexOf("@") + 1, ircString.indexOf("PRIVMSG") - 1);
		}
		
		public String messageAfter(String ircString, String channel)
		{
			// Skips the channel name plus " :" (its length + 2), so "#c :hi" yields "hi".
			return ircString.substring((ircString.indexOf(channel + " :") + channel.length() + 2), ircString.length());
		}
		
		// Keeps only characters allowed in an IRC nick; short nicks get a trailing "|".
		public String cleanNick(String nick)
		{
			String result = "";
			
			for (int i=0;i<nick.length();i++)
			{
				String letter = nick.substring(i,(i+1)); 
				
				if ("abcdefghijklmnopqrstuvwxyz0123456789[]_{}|".contains(letter.toLowerCase()))
				{
					result += letter;
				}		
			}
			
			// Case is kept, since only the lower-cased letter is checked: "Al ice!" becomes
			// "Alice" with no pipe, while "bob" becomes "bob|".
			if (result.length() < 5)
				result += "|";
			
			return result;
		}
		
		@Override
		public void run()
		{
			while (true)
			{
				try 
				{
					// Each pass of the outer loop opens a fresh connection; when reading ends or
					// an IOException occurs, finally closes the socket and the loop waits before
					// retrying.
					s = new Socket("irc.chat.example",7531);
					prefs = getSharedPreferences("loginData.xml", Context.MODE_PRIVATE);
					BufferedWriter w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					userName = prefs.getString("strUser","");
					userId = prefs.getString("id","");
					userHash = prefs.getString("hash","");
					
					// One sender per connection; it stops polling once this socket is closed.
					ChatSender sender = new ChatSender(s);
					sender.start();
					
					String input;
					// Reset to the default channel on every connection; a channel-full redirect
					// may replace it later.
					channel = "#obbeFenXT";
					
					String nick = "v[" + cleanNick(userName);
					String ident = userId;
					String real = " obbeFen XT@Android";
					
					// Registration must go out before anything else the server will accept; the
					// USER ident is the stored user id.
					w.write("NICK " + nick + "\r\n");
					w.write("USER " + ident + " 0 *" + " :" + real + "\r\n");
					w.flush();		
					
					SharedPreferences prefs = getSharedPreferences("ChatData.xml", Context.MODE_PRIVATE);
					
					Intent broadcast;
					
					while ((input = r.readLine()) != null)
					{						
						Log.e("IRC",input);
						
						if (input.toLowerCase().startsWith("ping "))
						{
							// Echoes the token after "PING " so the server keeps the connection
							// open.
							w.write("PONG " + input.substring(5) + "\r\n");
							w.flush();
						}
						
						// Whatever follows the redirect marker, with whitespace removed, becomes
						// the channel; both incoming matching and ChatSender's PRIVMSGs then use
						// it.
						if (input.contains(":(channel is full) transfering you to #"))
						{
							String newChannel = input.substring(input.indexOf(":(channel is full) transfering you to", 1));
							newChannel = newChannel.replace(":(channel is full) transfering you to ","");
							newChannel = newChannel.replace("\r","");
							newChannel = newChannel.replace("\n","");
							newChannel = newChannel.replace(" ","");
							channel = newChannel;
						}
						
						if (input.contains(" 433 *"))
						{
							// 433 is IRC's nickname-in-use reply; each retry sends the same nick
							// with one "_" added, not a growing suffix.
							w.write("NICK " + nick + "_\r\n");
							w.flush();
						}
						
						if (input.contains(" 376 "))
						{
							// 376 ends the message of the day, so registration is done; only then
							// does the client send its id and hash to the guard bot.
							w.write("PRIVMSG " + "obbeFenXTGuard :.join " + userId + " " + userHash +"\r\n");
							w.flush();
						}
						
						// Skips the prefix up to the first space, so only PRIVMSGs to the current
						// channel match; private messages and other channels are ignored.
						if (input.substring(input.indexOf(" ") + 1).startsWith("PRIVMSG " + channel + " :"))
						{
							senderNick = nickOf(input);
							senderIdent = identOf(input);
							senderHost = hostOf(input);
							text = messageAfter(input, channel);
							// Removing <, > and ' keeps the text from adding tags to the HTML
							// line; the nick is HTML-encoded instead.
							text = text.replace("<", "");
							text = text.replace(">", "");
							text = text.replace("\'", "");
							
							String message = "";
							String realName = "";
							String realNick = "";
							
							
							Calendar currentDate = Calendar.getInstance();
							SimpleDateFormat formatter = new SimpleDateFormat("HH:mm"); 
							String dateNow = formatter.format(currentDate.getTime());
							
							String htmlNick = TextUtils.htmlEncode(senderNick);
							
							// The sender's host picks the nick colour; any host not listed gets
							// #7ca9b9.
							if (senderHost.equals("admin.chat.example"))
							{	
								message= "<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=#A80000><b> " + htmlNick + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + text + "</font>";
								realName = text;
								realNick = "<font color=#A80000>" + htmlNick + "</font>";
							}
							else if (senderHost.equals("mod.chat.example"))
							{
								message= "<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=#00FF00><b> " + htmlNick + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + text + "</font>";
								realName = text;
								realNick = "<font color=#00FF00>" + htmlNick + "</font>";

							}
							else if (senderHost.equals("vip.chat.example"))
							{
								message= "<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=#ffd700><b> " + htmlNick + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + text + "</font>";
								realName = text;
								realNick = "<font color=#ffd700>" + htmlNick + "</font>";
							}
							else if (senderHost.equals("vip2.chat.example"))
							{
								message= "<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=#d942f4><b> " + htmlNick + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + text + "</font>";
								realNick = "<font color=#d942f4>" + htmlNick + "</font>";
								realName = text;
							}
							
							else
							{
								message="<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=#7ca9b9><b> " + htmlNick + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + text + "</font>";
								realName = text;
								realNick = "<font color=#7ca9b9>" + htmlNick + "</font>";
							}
							
							broadcast = new Intent();
							broadcast.setAction("com.mamlambo.intent.action.MESSAGE_PROCESSED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							Bundle data = new Bundle();
							
							data.putString("ChatMSG", message);
							// Carries the sender's ident, which for these clients is the user id
							// they registered with.
							data.putString("realNICK", senderIdent);
							broadcast.putExtras(data);

							sendBroadcast(broadcast);		
							
							
						}
					}							 
				} 
				catch (UnknownHostException e) 
				{

				} 
				catch (IOException e) 
				{

				}
				finally
				{
					try 
					{
						if (s != null) 
							 s.close();
					} 
					catch (IOException ioe) 
					{

					}
				}
				
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

				}
			}	
		}
		
	}
	
	class ChatSender extends Thread
	{
		Socket s = null;
		
		String line = null;
		BufferedWriter w = null;
		BufferedReader r = null;
		
		ChatSender(Socket s) throws IOException
		{
			this.s = s;
			w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
			// Lines read from standard input are later forwarded to the server as raw IRC
			// commands.
			r = new BufferedReader(new InputStreamReader(System.in));
		}
		
		
		public void run()
		{
			// IrcClient closes the socket when the connection drops; its next connection gets a new sender.
			while (!s.isClosed())
			{
				try 
				{
					// Polls the stored outgoing message; because the value stays in storage, the
					// lastMessage comparison is what prevents repeats.
					SharedPreferences prefs = getSharedPreferences("ChatData.xml", Context.MODE_PRIVATE);
					
					message = prefs.getString("msg","");
					color = prefs.getString("myColor","#ffd700");
					
					// Empty text is skipped, and text equal to the last one handled is ignored, so
					// typing "hi" twice in a row sends it once.
					if (!message.replace("<", "").replace(">", "").replace("\'", "").equals(lastMessage) && !message.equals(""))
					{
						message = message.replace("<", "");
						message = message.replace(">", "");
						message = message.replace("\'", "");
						
						Intent broadcast = new Intent();
						broadcast.setAction("com.mamlambo.intent.action.MESSAGE_PROCESSED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						String ChatMSG = "";
						String ChatPREV = "";
						
						Calendar currentDate = Calendar.getInstance();
						SimpleDateFormat formatter = new SimpleDateFormat("HH:mm"); 
						String dateNow = formatter.format(currentDate.getTime());
						
						message = message.replace("<","");
						message = message.replace(">","");
						message = message.replace("\'","");
						
						String ipRegex = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
						Pattern p = Pattern.compile(ipRegex);
						Matcher m = p.matcher(message);
						
						// A match shows a local warning instead, and the check before writing
						// keeps the text off the server.
						if (m.find())
						{
							ChatMSG= "<font color=#cbcbcb>[</font><font color=#A80000><b>Posting IPs in chat is against the rules!</b></font><font color=#cbcbcb>]</font>";
							ChatPREV = "Posting IPs in chat is against the rules!";
						}
						else
						{						
							if (vipActive)
							{
								ChatMSG = "<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=" + color + "><b> " + userName + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + message + "</font>";
								ChatPREV = message;
							}
							else
							{
								ChatMSG = "<font color=#cbcbcb>[" + dateNow + "]" + " [</font><font color=#7ca9b9><b> " + userName + " </b></font><font color=#cbcbcb>] </font><font color=#ffffff>" + message + "</font>";
								ChatPREV = message;
							}
						}
						
						// Colour keywords are neither sent to the channel nor broadcast; each
						// keyword present sends its own .setcolor command, so text containing two
						// keywords sends two.
						if (!message.contains("setBLUE") && !message.contains("setYELLOW") && !message.contains("setPURPLE"))
						{
							if (!p.matcher(message).find())
							{
								w.write("PRIVMSG " + channel + " :" + message +"\r\n");
								w.flush();
							}
							
							Bundle data = new Bundle();
							
							data.putString("ChatMSG", ChatMSG);
							// The user's own id goes under "realNICK", matching the ident that
							// incoming messages carry.
							data.putString("realNICK", userId);
							data.putString("ChatPREV", ChatPREV);
							broadcast.putExtras(data);
	
							sendBroadcast(broadcast);
						}
						else
						{
							if(message.contains("setBLUE"))
							{
								w.write("PRIVMSG " + "obbeFenXTGuard :.setcolor 1 " + userId + " " + userHash +"\r\n");
								w.flush();
							}
							if(message.contains("setYELLOW"))
							{
								w.write("PRIVMSG " + "obbeFenXTGuard :.setcolor 3 " + userId + " " + userHash +"\r\n");
								w.flush();
							}
							if(message.contains("setPURPLE"))
							{
								w.write("PRIVMSG " + "obbeFenXTGuard :.setcolor 2 " + userId + " " + userHash +"\r\n");
								w.flush();
							}
							
						}	
						
						// Updated also for blocked text and colour commands, so these are not
						// repeated either.
						lastMessage = message;
						
					}
					
					line = r.readLine();
					
					if(line != null)
					{
						w.write(line + "\r\n");
						w.flush();
					} 
				} 
				catch (IOException ioe) 
				{
					// The loop goes on after the error and ends only when the socket is closed.
					Log.e("EEE","KILLED");					
				}
				
				try {
					// Sets the 100 ms interval at which the stored message is polled.
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
				
			}
		}
	}

}
