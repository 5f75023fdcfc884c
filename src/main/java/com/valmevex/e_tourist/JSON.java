package com.valmevex.e_tourist;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends API requests relative to StorageApplication.address. The callback must also be an
 * Activity, or the constructor throws ClassCastException.
 */
public class JSON {
	/** Tries of one request before its callback gets null, and the pause between two tries. */
	static final int ATTEMPTS = 3;
	static final long RETRY_PAUSE = 2000;
	CallBack c;
	String url;
	String command;
	JSON(CallBack c){
		this.c = c;
		StorageApplication s = ((StorageApplication)((Activity) c).getApplicationContext());
		url = s.address;
	}
	/**
	 * name is handed back unchanged with the result. The request goes to address + "api/" +
	 * command.
	 */
	public void fetch(String name, String command){
		 RequestTask t = new RequestTask();
		 t.call = c;
		 t.execute(name, url+"api/"+command);
	}
	public void fetchPost(String name, String command, ArrayList<NameValuePair> params){
		RequestTaskPost t = new RequestTaskPost();
		 t.call = c;
		 t.name = name;
		 t.url = url+"api/"+command;
		 t.execute(params);
	}
	/**
	 * url is used exactly as given, without the server address or "api/" prefix.
	 */
	public void fetchRoute(String name, String url){
		RequestTaskMap t = new RequestTaskMap();
		t.call = c;
		t.name = name;
		t.url = url;
		t.execute((ArrayList<NameValuePair>)null);
	}
	
	
	class RequestTask extends AsyncTask<String, String, JSONObject> {
		CallBack call;
		String name;
		RequestTask (){
			this.name = "";
		}

		@Override
		protected JSONObject doInBackground(String... uri) {
			// name is set on the worker thread. AsyncTask makes it visible to onPostExecute.
			this.name = uri[0];
			JSONObject rez = null;
			// retry, a pause apart, until a JSON object arrives; a server error (500) or the last
			// failed try stops the retries
			int tries = 0;
			while(rez == null && tries++ < ATTEMPTS){
				if(tries > 1)
					SystemClock.sleep(RETRY_PAUSE);
				try{
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					request.setURI(new URI(uri[1])); 
					HttpResponse response = httpclient.execute(request);
					int status = response.getStatusLine().getStatusCode();
					// Only a 500 ends the loop early. Any other status, a non-JSON body or an I/O
					// error repeats the request after the pause.
					if(status == 500){
						break;
					}
					else if (status == 200) {
						HttpEntity entity = response.getEntity();
						String data = EntityUtils.toString(entity);
						try {
							rez = new JSONObject(data);
						} catch (JSONException e) {
							e.printStackTrace();								
						}
					}	
				}catch (URISyntaxException e) {
					rez = null;
				} catch (ClientProtocolException e) {
					rez = null;
				} catch (IOException e) {
					rez = null;
				}
			}
			// Null after a 500 or when every try failed.
			return rez;
		}
		
		@Override
        protected void onPostExecute( JSONObject result) {
			super.onPostExecute(result);
			call.getResult(name, result);
		}



	}
	
	class RequestTaskPost extends AsyncTask<ArrayList<NameValuePair> , String, JSONObject> {
		CallBack call;
		String name;
		String url;
		@Override
		protected JSONObject doInBackground(ArrayList<NameValuePair>... params) {
			JSONObject rez = null;
			// retry, a pause apart, until a JSON object arrives; a server error (500) or the last
			// failed try stops the retries
			int tries = 0;
			while(rez == null && tries++ < ATTEMPTS){
				if(tries > 1)
					SystemClock.sleep(RETRY_PAUSE);
				try {
					HttpPost httpPostRequest = new HttpPost();
					// params[0] must not be null. The entity is rebuilt on every attempt.
					httpPostRequest.setEntity(new UrlEncodedFormEntity(params[0], "UTF-8"));
					httpPostRequest.setURI(new URI(this.url)); 
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpPostRequest);
					int status = response.getStatusLine().getStatusCode();
					if(status == 500){
						break;
					}
					else if (status == 200) {
						HttpEntity entity = response.getEntity();
						String data = EntityUtils.toString(entity);
						try {
							rez = new JSONObject(data);
						} catch (JSONException e) {
							e.printStackTrace();								
						}
					}	
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return rez;
		}
		@Override
        protected void onPostExecute( JSONObject result) {
			super.onPostExecute(result);
			call.getResult(name, result);
		}
		
		
	}
	/**
	 * POSTs with no body and no status check, decoding the reply as ISO-8859-1. It repeats, a pause
	 * apart, until the reply parses as a JSON object or ATTEMPTS tries have failed.
	 */
	class RequestTaskMap extends AsyncTask<ArrayList<NameValuePair> , String, JSONObject> {
		CallBack call;
		String name;
		String url;
		/**
		 * After a failed request, is stays null or still refers to the previous, closed stream.
		 * Reading it then throws, the catch below handles it, and the loop tries again.
		 */
		InputStream is = null;
		public JSONObject getJSONFromUrl(String url) {
			JSONObject jObj = null;
			int tries = 0;
			while(tries++ < ATTEMPTS){
				if(tries > 1)
					SystemClock.sleep(RETRY_PAUSE);
		        // Making HTTP request
		        try {
		            DefaultHttpClient httpClient = new DefaultHttpClient();
		            HttpPost httpPost = new HttpPost(url);
		            HttpResponse httpResponse = httpClient.execute(httpPost);
		            HttpEntity httpEntity = httpResponse.getEntity();
		            is = httpEntity.getContent();          
	
		        } catch (UnsupportedEncodingException e) {
		            e.printStackTrace();
		        } catch (ClientProtocolException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
	
		        try {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(
		                    is, "iso-8859-1"), 8);
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            String json = sb.toString();
		            is.close();
	
		            // try parse the string to a JSON object
		            
		            jObj = new JSONObject(json);
		            // A parsed reply ends the tries.
		            break;
	
		        } catch (Exception e) {
		            Log.e("Buffer Error", "Error converting result " + e.toString());
		            // the stream of a failed read is closed before the next try
		            try { is.close(); } catch (Exception e2) { }
		        }
			}
	        return jObj;
	    }
		@Override
		protected JSONObject doInBackground(ArrayList<NameValuePair>... params) {
			return getJSONFromUrl(this.url);
		}
		
		@Override
        protected void onPostExecute( JSONObject result) {
			super.onPostExecute(result);
			// result is null when every try failed.
			call.getResult(name, result);
		}
	}
}
