/*
 * Wraps one Apache DefaultHttpClient per instance for GET, POST and DELETE requests. getInstance
 * builds and connects a fresh instance on every call, so callers never share a client. An instance
 * made with new must call connect before any request, because the client field is set only there.
 * httpGet prepends Constants.HTTP_SERVER and escapes a few characters, while the other request
 * methods use the URL as given. Each method rethrows what it catches unchanged and returns the raw
 * HttpResponse, leaving status and body handling to the caller.
 */
package com.evtenor.app.camorama.localtask.http;

import com.evtenor.app.camorama.general.Constants;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WipetHttpConnection {

	DefaultHttpClient httpClient;

	/**
	 * 每次创建新的连接实例并初始化
	 * @return
	 */
	public static synchronized WipetHttpConnection getInstance(){
		WipetHttpConnection httpClient = new WipetHttpConnection();
		httpClient.connect();
		return httpClient;
	}

	/**
	 * 初始化
	 */
	public void connect() {
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(httpParams, true);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		// The connect timeout and the socket read timeout are both 15 * 1000 = 15000 ms; expiry
		// surfaces from execute as ConnectTimeoutException or SocketTimeoutException.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 15 * 1000);
		httpClient = new DefaultHttpClient(httpParams);
		
		httpParams.setParameter("http.protocol.content-charset", "UTF-8");
		httpClient.setParams(httpParams);

	}

	public HttpResponse httpGet(String urlText)
			throws Exception {
		
		// urlText is a path relative to the server base; escaping runs after the join, so the base
		// is scanned too.
		urlText=Constants.HTTP_SERVER + urlText;
		
		HttpResponse httpResponse = null;
		
		// Quotes and braces from JSON query values are percent-encoded so HttpGet accepts the URL,
		// e.g. a={"k":1} becomes a=%7B%22k%22:1%7D.
		String startreplace = "\"";
		if(urlText.contains(startreplace)){
			urlText = urlText.replace(startreplace, "%22");			
		}
		
		startreplace = "{";
		if(urlText.contains(startreplace)){
			urlText = urlText.replace(startreplace, "%7B");			
		} 
		
		startreplace = "}";
		if(urlText.contains(startreplace)){
			urlText = urlText.replace(startreplace, "%7D");			
		} 
		
		// Spaces are removed rather than encoded, so a b turns into ab.
		startreplace = " ";
		if(urlText.contains(startreplace)){
			urlText = urlText.replace(startreplace, "");			
		} 

		try {
			HttpGet httpGet = new HttpGet(urlText);
			httpResponse = httpClient.execute(httpGet);
		} catch (ConnectTimeoutException cte) {
			throw cte;
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (ClientProtocolException cpe) {
			throw cpe;
		} catch (IOException ioe) {
			throw ioe;
		} catch (IllegalArgumentException ie) {
			throw ie;
		}
		return httpResponse;
	}
	
	/**
	 * HttpDownLoadGet
	 * @param urlText 下载地址
	 * @return 服务器返回结果
	 * @throws Exception
	 */
	public HttpResponse httpDownLoadGet(String urlText)
			throws Exception {	
		
		HttpResponse httpResponse = null;
		
		try {
			// No server prefix or escaping here; urlText must already be a full, valid URL.
			HttpGet httpGet = new HttpGet(urlText);
			httpResponse = httpClient.execute(httpGet);
		} catch (ConnectTimeoutException cte) {
			throw cte;
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (ClientProtocolException cpe) {
			throw cpe;
		} catch (IOException ioe) {
			throw ioe;
		} catch (IllegalArgumentException ie) {
			throw ie;
		}
		return httpResponse;
	}

	/**
	 * HttpPost
	 * @param urlText 上传地址
	 * @param entity 上传数据
	 * @return 服务器返回结果
	 * @throws Exception
	 */
	public HttpResponse httpPost(String urlText,
			HttpEntity entity) throws Exception {
		
		HttpResponse httpResponse =null;
		
		HttpPost httpPost=new HttpPost(urlText);
		// A null entity sends a POST with no body.
		if(entity!=null)
			httpPost.setEntity(entity);
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (ConnectTimeoutException cte) {
			throw cte;
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (ClientProtocolException cpe) {
			throw cpe;
		} catch (IOException ioe) {
			throw ioe;
		}
		return httpResponse;
	}	
	
	/**
	 * HttpDelete
	 * @param urlText
	 * @return 服务器返回结果
	 * @throws Exception
	 */
	public HttpResponse httpDelete(String urlText) throws Exception{
		HttpResponse httpResponse = null;
		HttpDelete httpDelete = new HttpDelete(urlText);
		try {
			httpResponse = httpClient.execute(httpDelete);
		} catch (ConnectTimeoutException cte) {
			throw cte;
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (ClientProtocolException cpe) {
			throw cpe;
		} catch (IOException ioe) {
			throw ioe;
		}
		
		return httpResponse;
	}
}
