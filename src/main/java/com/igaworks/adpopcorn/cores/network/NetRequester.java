/*
 * Runs network GET and POST requests and installed-package checks on background threads, then
 * posts each outcome as a NetResponse to the main looper. The caller passes a listener with each
 * call; it is stored under the request's integer type in an insertion-ordered map before the
 * worker thread starts. Delivery looks that listener up, calls it and removes it. When no listener
 * matches the type, every stored listener is called instead. Both request threads read their body
 * through one shared helper that follows HTTP redirects by hand.
 */
package com.igaworks.adpopcorn.cores.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.adpopcorn.cores.common.Logger2;
import com.igaworks.adpopcorn.cores.model.NetResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NetRequester {
	/**
	 * Static, so every NetRequester posts through the same main-looper handler, and listener
	 * callbacks run on the main thread.
	 */
	private static Handler mainHandler;
	private Context context;
	/**
	 * Keys are Integer request types. Insertion order lets registerListener evict the oldest entry
	 * first.
	 */
	private LinkedHashMap listeners;

	static {
		mainHandler = new Handler(Looper.getMainLooper());
	}

	public NetRequester(Context context) {
		this.context = context;
	}

	/**
	 * Handles 3xx replies in a loop instead of leaving it to HttpURLConnection, so the helper can
	 * cap the hop count and keep to http and https. A relative Location such as /next is resolved
	 * against the current URL. Returns null when a redirect has no usable target or exceeds the
	 * cap.
	 */
	private InputStream getStreamFollowingRedirects(URLConnection urlconnection) throws SocketTimeoutException {
		InputStream inputstream = null;
		boolean redirecting = false;
		int redirects = 0;
		try {
			redirecting = true;
			redirects = 0;
			while (redirecting) {
				redirecting = false;
				if (urlconnection instanceof HttpURLConnection)
					((HttpURLConnection) urlconnection)
							.setInstanceFollowRedirects(false);
				inputstream = urlconnection.getInputStream();
				if (urlconnection instanceof HttpURLConnection) {
					HttpURLConnection httpurlconnection = (HttpURLConnection) urlconnection;
					int responseCode = httpurlconnection.getResponseCode();
					// Follows 300, 301, 302, 303, 305 and 307. A 308 falls outside the range, so
					// its body is returned as the final answer.
					if (responseCode >= 300 && responseCode <= 307 && responseCode != 306 && responseCode != 304) {
						redirecting = true;
						URL url = httpurlconnection.getURL();
						String location = httpurlconnection.getHeaderField("Location");
						URL nextUrl = null;
						if (location != null)
							nextUrl = new URL(url, location);
						// The redirect's own stream, obtained above, is dropped along with this
						// hop.
						httpurlconnection.disconnect();
						// follow at most 5 http/https redirects
						if (nextUrl == null
								|| (!nextUrl.getProtocol().equals("http") && !nextUrl
										.getProtocol().equals("https"))
								|| redirects >= 5) {
							// On a sixth redirect in a row redirects is already 5, so the caller gets null
							// and delivers an empty result.
							inputstream = null;
							redirecting = false;
						} else {
							urlconnection = nextUrl.openConnection();
							// Each hop keeps the first connection's time limits.
							urlconnection.setConnectTimeout(httpurlconnection.getConnectTimeout());
							urlconnection.setReadTimeout(httpurlconnection.getReadTimeout());
							redirects++;
							redirecting = true;
						}
					}
				}
			}
		} catch (SocketTimeoutException timeout) {
			// a timeout reaches the caller, which flags it
			throw timeout;
		} catch (Exception exception) {
			// keep whatever stream was obtained so far
		}
		return inputstream;
	}

	/**
	 * Keeps the map to at most 16 entries. With 16 stored, the first-inserted type is evicted,
	 * leaving 15, and the put brings it back to 16. Eviction happens even when the put only
	 * replaces an existing key.
	 */
	private void registerListener(int type, ResponseListener listener) {
		if (listeners == null)
			listeners = new LinkedHashMap();
		if (listeners.size() > 15) {
			int index = ((Integer) listeners.keySet().iterator().next())
					.intValue(); 
			listeners.remove(Integer.valueOf(index));
		}
		// Re-putting an existing key in a LinkedHashMap keeps its original insertion slot, so a
		// replaced listener keeps its old eviction position.
		if (listeners.get(type) == null || listeners.get(type) != listener) {
			listeners.put(type, listener);
		}
	}

	/**
	 * Only the post is inside the try. The Runnable runs later on the main thread, so exceptions
	 * thrown by a listener are not caught here.
	 */
	private void deliverResponse(final int requestType,
			final NetResponse response) {
		
		try {
			if(mainHandler == null)
				mainHandler = new Handler(Looper.getMainLooper());
			
			mainHandler.post(new Runnable() {
				public void run() {
					if (listeners != null) {
						ResponseListener responseListener = (ResponseListener) listeners
								.get(Integer.valueOf(requestType));
						// Fallback listeners are not removed, so they stay registered for later
						// responses.
						if (responseListener == null) {
							// no listener for this type: notify every registered listener
							Iterator iterator = listeners.keySet().iterator();
							while (iterator.hasNext()) {
								responseListener = (ResponseListener) listeners
										.get((Integer) iterator.next());
								responseListener.onNetResponseListener(
										requestType, response);
							}
						} else {
							responseListener.onNetResponseListener(requestType,
									response);
							// A matched listener is used once. A second response of the same type
							// with no new registration goes to the fallback path.
							listeners.remove(Integer.valueOf(requestType));
						}
					}
				}
			});
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * Always uses type 17. Type and url are joined into the GET address. Param is never sent; it
	 * only comes back as the response's extra. With two overlapping calls, the second listener
	 * replaces the first. The first reply goes to the second listener and removes it, and the
	 * second reply then takes the fallback path.
	 */
	public void requestWithParam(String type, String url, String param, ResponseListener responseListener) {

		registerListener(17, responseListener);
		new GetRequestThread(17, (new StringBuilder()).append(type)
				.append(url).toString(), param).start();
	}

	/**
	 * The listener is registered before the switch, so an unrecognised type leaves its listener in
	 * the map with no thread started. For GET types the address is type followed by url.
	 */
	public void request(final int requestType, String type, String url,
			ResponseListener responseListener) {
		registerListener(requestType, responseListener);
		Thread thread = null;
		switch (requestType) {

		case 10:
			thread = new GetRequestThread(10,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 11:
			thread = new GetRequestThread(11,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 20:
			thread = new GetRequestThread(20,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 21:
			thread = new GetRequestThread(21,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 14:
			thread = new GetRequestThread(14,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 1:
			thread = new GetRequestThread(1,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 0:
			thread = new GetRequestThread(0,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 3:
			thread = new GetRequestThread(3,
					(new StringBuilder()).append(type).append(url).toString());
			break;
		case 2:
			// For package checks, type carries the package name and url is unused.
			thread = new PackageChecker(context, 2, type);
			thread.start();
			return;

		case 22:
			thread = new PackageChecker(context, 22, type);
			thread.start();
			return;

		case 18:
			// For POST types, type is the address and url is the query.
			thread = new PostRequestThread(18, type, url);
			thread.start();
			return;

		case 19:
			thread = new PostRequestThread(19, type, url);
			thread.start();
			return;
		case 12:
			thread = new PostRequestThread(12, type, url);
			thread.start();
			return;
		case 13:
			thread = new GetRequestThread(
					13,
					(new StringBuilder()).append(type).append(url)
							.toString());
			break;
		case 15:
			thread = new GetRequestThread(
					15,
					(new StringBuilder()).append(type).append(url)
							.toString());
			break;
		case 16:
			thread = new GetRequestThread(
					16,
					(new StringBuilder()).append(type).append(url)
							.toString());
			break;
		case 23:
			thread = new GetRequestThread(
					23,
					(new StringBuilder()).append(type).append(url)
							.toString());
			break;
		case 24:
			thread = new GetRequestThread(
					24,
					(new StringBuilder()).append(type).append(url)
							.toString());
			break;
		case 29:
			thread = new PostRequestThread(29, type, url);
			thread.start();
			return;
		case 28:
			thread = new GetRequestThread(28,
					(new StringBuilder()).append(type).append(url).toString());
			break;
			
		case 30:
			thread = new GetRequestThread(30,
					(new StringBuilder()).append(type).append(url).toString());
			break;

		default:
			return;
		}
		// Reached only by the GET cases that break out of the switch.
		thread.start();
	}
	
	/**
	 * Called on the main thread with the type the request was made under.
	 */
	public interface ResponseListener{
		public void onNetResponseListener(int requestType, NetResponse response);
	}
	
	/**
	 * Sends the query as the form field q with 3-second connect and read limits, then always
	 * delivers a NetResponse.
	 */
	public class PostRequestThread extends Thread {
		private final String tag = "PostHttpRequestThread";
		private int requestType;
		private String url = "";
		private String query;
		private boolean timedOut;
		private String response = "";
		
		public PostRequestThread(int requestType, String url, String query) {
			this.requestType = requestType;
			this.url = url;
			this.timedOut = false;
			this.query = query;
		}
		
		public void run() {
			super.run();
			InputStream is = null;
			HttpURLConnection connection = null;
			try {

				Logger2.log(context, tag, (new StringBuilder()).append("url = ").append(url).toString(), 3);
				Logger2.log(context, tag, (new StringBuilder()).append("q = ").append(query).toString(), 3);
				connection = (HttpURLConnection) (new URL(url)).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setReadTimeout(3000);
				connection.setConnectTimeout(3000);
				
				// The query is appended unchanged.
				String postData = "q=" + query;
				
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(os, "UTF-8"));
				writer.write(postData);
				writer.flush();
				
				// The body must be fully written and closed before the helper asks for the
				// response.
				writer.close();
				os.close();
				
				is = getStreamFollowingRedirects(connection);
				if(is != null) {
					StringBuilder sb = new StringBuilder();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					// readLine strips line breaks, so a body of a, newline, b becomes ab. Bytes
					// are decoded with the platform default charset.
					do {
						line = bufferedReader.readLine();
						if (line == null)
							break;
						sb.append(line);
					} while (true);
					
					response = sb.toString();
					
					Logger2.log(context, "IGAW_QA", (new StringBuilder()).append("httpResponseString: ").append(response).toString(), 3);
				}
			} catch (SocketTimeoutException ex) {
				timedOut = true;
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (connection != null)
					connection.disconnect();
			}
			
			// Delivered after every failure too. A timeout gives timedOut true. Any other error
			// gives an empty result with timedOut false.
			NetResponse netResponse = new NetResponse();
			netResponse.setTimedOut(timedOut);
			netResponse.setResult(response);
			deliverResponse(requestType, netResponse);
		}
	}
	
	public class PackageChecker extends Thread {
		private int requestType;
		private String packageName = "";
		private Context context;
		private boolean installed;
		
		public PackageChecker(Context context, int requestType, String packageName){
			this.context = context;
			this.requestType = requestType;
			this.packageName = packageName;
			this.installed = false;
		}
		
		public void run() {
			super.run();
			// With a null name no lookup runs, and installed stays false.
			if(packageName == null && (packageName == null || packageName.equals("default_schema"))){
				
			}else{	
				try{
					// The package manager throws when the package is not installed; the catch
					// turns that into false.
					context.getPackageManager().getApplicationInfo(packageName, 0);
					installed = true;
				}catch(Exception e){
					installed = false;
				}
			}
			
			NetResponse netResponse = new NetResponse();
			netResponse.setInstalled(installed);
			deliverResponse(requestType, netResponse);
		}		
	}

	/**
	 * Performs a GET with 3-second limits. It can carry an extra string that is returned, unsent,
	 * in the response.
	 */
	private class GetRequestThread extends Thread {
		private final String tag = "GetHttpRequestThread";
		private int requestType;
		private String url = "";
		private String extra = "";
		private String response = "";
		private boolean timedOut;
		
		private GetRequestThread(int requestType, String url) {
			this.requestType = requestType;
			this.url = url;
			this.extra = "";
			this.timedOut = false;
		}
		
		private GetRequestThread(int requestType, String url, String extra) {
			this.requestType = requestType;
			this.url = url;
			this.extra = extra;
			this.timedOut = false;
		}

		public void run() {
			super.run();
			InputStream is = null;
			HttpURLConnection connection = null;

			try {
				Logger2.log(context, tag, "requestType = " + requestType, 3);
				Logger2.log(context, tag, "url = " + url, 3);
				// A URL whose connection is not an HttpURLConnection fails this cast. The general
				// catch then delivers an empty result.
				connection = (HttpURLConnection) (new URL(url)).openConnection();
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setReadTimeout(3000);
				connection.setConnectTimeout(3000);

				is = getStreamFollowingRedirects(connection);

				if (is != null) {
					StringBuilder sb = new StringBuilder();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					do {
						line = bufferedReader.readLine();
						if (line == null)
							break;
						sb.append(line);
					} while (true);
					response = sb.toString();

					Logger2.log(
							context,
							"IGAW_QA",
							(new StringBuilder()).append("httpResponseString: ")
									.append(response).toString(), 3);
				}
			} catch (SocketTimeoutException ex) {
				timedOut = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (connection != null)
					connection.disconnect();
			}

			NetResponse netResponse = new NetResponse();
			netResponse.setTimedOut(timedOut);
			netResponse.setResult(response);
			// An empty or null extra is not copied, so the response keeps whatever extra
			// NetResponse starts with.
			if (extra != null && extra.length() > 0)
				netResponse.setExtra(extra);
			deliverResponse(requestType, netResponse);
		}
	}
}
