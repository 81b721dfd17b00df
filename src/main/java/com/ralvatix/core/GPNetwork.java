/*
 * HTTP client for the SDK. The public overloads differ only in method, headers and body, and all
 * of them go through send. send starts a new thread for each call, performs a blocking
 * HttpURLConnection exchange, and posts the outcome to the main looper, so listeners always run on
 * the main thread. Only a 2xx status produces a response object; any other status, and any
 * exception, reaches the listener as text.
 */
package com.ralvatix.core;

import android.os.Handler;
import android.os.Looper;

import com.ralvatix.interfaces.GPLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends each request on a background thread with HttpURLConnection and reports on the main looper:
 * a 2xx reply goes to didFinished with its status line and body, anything else to didFailed.
 */
public class GPNetwork
{
	/**
	 * Applied separately to connecting and to reading, so a stalled exchange fails only after the
	 * phase it is in has waited its own 15 seconds.
	 */
	private static final int TIMEOUT_MS = 15000;
	
	public interface GPNetworkListener
	{
		public void didFinished(HttpResponse response, String result);
		public void didFailed(String result);
	}
	
	public static void sendAsyncRequest(String url, GPNetworkListener listener)
	{
		// A null header list means only the connection's default headers are sent.
		sendAsyncRequest(url, null, listener);
	}
	
	public static void sendAsyncRequest(String url, List<NameValuePair> headers, GPNetworkListener listener)
	{
		send("GET", url, headers, null, listener);
	}
	
	public static void sendAsyncRequestJSON(String url, List<NameValuePair> headers, String body, GPNetworkListener listener)
	{
		send("POST", url, headers, body, listener);
	}
	
	public static void sendAsyncRequestJSON(String url, String method, String body, GPNetworkListener listener)
	{
		// The caller chooses the verb, such as PUT; no caller headers are added on this path.
		send(method, url, null, body, listener);
	}
	
	private static void send(final String method, final String url, final List<NameValuePair> headers, final String body, final GPNetworkListener listener)
	{
		// Created on the calling thread but bound to the main looper, so the reply reaches the
		// main thread even when send is called from a worker thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpResponse response = null;
				String result;
				
				try
				{
					HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					connection.setRequestMethod(method);
					
					if(headers != null)
					{
						for(NameValuePair header : headers)
						{
							connection.setRequestProperty(header.getName(), header.getValue());
						}
					}
					
					if(body != null)
					{
						connection.setDoOutput(true);
						// Set after the caller's headers, so it replaces any Content-Type given in
						// headers.
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						
						OutputStream out = connection.getOutputStream();
						// The body has to be written before getResponseCode, which is the call
						// that sends the request and reads the reply.
						out.write(body.getBytes(StandardCharsets.UTF_8));
						out.close();
					}
					
					int status = connection.getResponseCode();
					// Statuses of 400 and above are read from the error stream, because
					// getInputStream throws for them; 3xx statuses use the normal stream.
					InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
					result = readAll(in);
					
					// For example, a 204 status gives didFinished with an empty result, while a
					// 404 with body "x" gives didFailed("HTTP 404 x").
					if(status >= 200 && status < 300)
					{
						response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
					}
					else
					{
						result = "HTTP " + status + " " + result;
					}
					
					connection.disconnect();
				}
				catch(Exception e)
				{
					// Timeouts, malformed URLs and I/O errors all land here; response stays null,
					// so the failure branch runs with the exception text.
					result = e.toString();
				}
				
				final HttpResponse finalResponse = response;
				final String finalResult = result;
				
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// A null listener makes the request fire-and-forget; in that case a
						// failure is not logged either, because this return comes before the log
						// call.
						if(listener == null)
						{
							return;
						}
						
						if(finalResponse != null)
						{
							listener.didFinished(finalResponse, finalResult);
						}
						else
						{
							GPLog.pushLog("[GPNetwork] " + method + " " + url + " failed : " + finalResult);
							
							listener.didFailed(finalResult);
						}
					}
				});
			}
		}).start();
	}
	
	private static String readAll(InputStream in) throws java.io.IOException
	{
		// getErrorStream can return null when there is no body; that case becomes an empty string.
		if(in == null)
		{
			return "";
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		
		while((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		
		in.close();
		
		// Always decoded as UTF-8, whatever charset the response declares.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
