/*
 * Sends HTTP requests through a shared OkHttpClient-backed HttpURLConnection and returns the
 * response body as a string or as an open stream. Callers set up a request on HttpBuilder (URL,
 * query string with optional default app and login parameters, headers, and a form, raw or
 * multipart body), then call a get or post method. That method retries the private sender up to
 * RETRY_COUNT times on IOException before rethrowing the last failure. Each sender opens the
 * connection, writes the body, logs any error-stream content, then reads the normal stream,
 * unwrapping gzip when the response says so. Multipart uploads precompute their exact byte length
 * so the body streams in fixed-length mode with progress callbacks.
 */
package com.fenlabex.service;

import android.util.Log;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.utils.MD5;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class Http
{
	private static final String LOGTAG = "Http";
	private static final boolean isOkHttpClient = true;

	/**
	 * Incremented once per send attempt and used only to tag log lines, so every log line from one
	 * attempt shares a seq number.
	 */
	private static int sequence = 0;

	/**
	 * Both values are milliseconds: 5 s to connect and 20 s per read, applied to every connection
	 * the senders open.
	 */
	private static int CONNECT_TIMEOUT = 5 * 1000;
	private static int TIMEOUT = 20 * 1000;

	/**
	 * Each sender opens its connection from whatever instance is stored here at call time.
	 */
	private static OkHttpClient okHttpClient;

	static
	{
		okHttpClient = new OkHttpClient();
	}

	/**
	 * Replaces the shared instance, so only connections opened afterwards come from the new
	 * client.
	 */
	public static void resetSPDYConnection()
	{
		// 换一个新的client
		okHttpClient = new OkHttpClient();
	}

	public static OkHttpClient getOkHttpClient()
	{
		return okHttpClient;
	}


	/**
	 * Receives upload progress as bytes written divided by expected body bytes, reaching 1.0 once
	 * the whole counted body has gone out.
	 */
	public static interface UploadProcessListener
	{
		void onProcessUpdate(float presentent);
	}

	/**
	 * Writes each part after a "--boundary\r\n" line, then a closing "--boundary--\r\n", and
	 * returns only the response body text; an error status ends in an IOException that the
	 * builder's retry loop catches.
	 */
	private static String HttpMultipartSender(String method, String surl, HashMap<String, String> header, String boundary, MultipartEntity[] body, UploadProcessListener processListener) throws IOException
	{
		int seq = sequence++;
		URL url = new URL(surl);

		byte[] prefix = "--".getBytes("utf-8");
		byte[] bound = boundary.getBytes("utf-8");
		byte[] devider = "\r\n".getBytes("utf-8");
		int deviderLength = prefix.length + bound.length + devider.length;
		int totalByteCount = 0;
		for (MultipartEntity multipartEntity : body)
		{
			totalByteCount += multipartEntity.getDataLength();
		}

		// Exact wire length: part bytes plus one boundary line per part plus the closing line.
		// With the 34-char boundary from getRandomBound, each boundary line is 2+34+2 = 38 bytes;
		// two parts of 100 and 200 bytes give 300 + 2*38 + 2 + 34 + 4 = 416.
		int sendDataLength = totalByteCount + body.length * deviderLength + prefix.length + bound.length + "--\r\n".getBytes("utf-8").length;

		HttpURLConnection conn = okHttpClient.open(url);

		// Fixed-length streaming sends without buffering the whole body, but the bytes written
		// below must add up to exactly sendDataLength, so getDataLength and printEntity of every
		// part have to agree.
		conn.setFixedLengthStreamingMode(sendDataLength);
		conn.setUseCaches(false);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(TIMEOUT);

		conn.setRequestMethod(method);
		// Includes the multipart Content-Type with the boundary that postMultipart put into the
		// builder's headers.
		for (HashMap.Entry<String, String> headerEntry : header.entrySet())
		{
			conn.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
		}

		OutputStream out = null;
		InputStream in = null;
		BufferedReader rd = null;
		try
		{
			if(body != null)
			{
				conn.setDoOutput(true);
				out =  conn.getOutputStream();
				// Counts only the part bytes, matching totalByteCount, which also leaves out the
				// boundary lines, so progress reaches 1.0 after the last part.
				MultipartFlowListener multipartFlowListener = new MultipartFlowListener(totalByteCount, processListener);
				for (MultipartEntity multipartEntity : body)
				{
					out.write(prefix);
					out.write(bound);
					out.write(devider);

					multipartEntity.printEntity(out, multipartFlowListener);
				}
				out.write(prefix);
				out.write(bound);
				out.write("--\r\n".getBytes("utf-8"));
				out.close();
			}
			in = conn.getErrorStream();
			// The error stream is non-null only when the server answered with an error status and
			// a body. That body is read and logged, then getInputStream is called, which throws an
			// IOException for an error status.
			if (in == null)
			{
				in = conn.getInputStream();
			}
			else
			{
				// The builder sends Accept-Encoding gzip, so a compressed body has to be unwrapped
				// before it is decoded as UTF-8.
				if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
				{
					in = new GZIPInputStream(in);
				}
				char[] data = new char[1024];
				StringBuffer contentBuffer = new StringBuffer(1024);
				rd = new BufferedReader(new InputStreamReader(in, Charset.forName("utf8")));
				int recvDataLen;
				while ((recvDataLen = rd.read(data)) != -1)
				{
					contentBuffer.append(data, 0, recvDataLen);
				}
				Log.e(LOGTAG, "seq=" + seq + " " + contentBuffer.toString());

				in.close();
				rd.close();


				in = conn.getInputStream();
			}
			if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
			{
				in = new GZIPInputStream(in);
			}
			// Reads the whole decoded body as UTF-8 in 1024-char chunks.
			char[] data = new char[1024];
			StringBuilder contentBuilder = new StringBuilder(1024);
			rd = new BufferedReader(new InputStreamReader(in, Charset.forName("utf8")));
			int recvDataLen;
			while ((recvDataLen = rd.read(data)) != -1)
			{
				contentBuilder.append(data, 0, recvDataLen);
			}
			in.close();
			rd.close();
			return contentBuilder.toString();
		}
		catch (IOException e)
		{
			// Logs the full stack trace with this attempt's seq and rethrows, so the caller's
			// retry loop decides whether to try again.
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			Log.e(LOGTAG, "seq=" + seq + " " + writer.toString());
			throw e;
		}
		finally
		{
			// Close failures are only logged, so they neither replace the returned body nor hide
			// an exception already thrown.
			try
			{
				if(out != null)
				{
					out.close();
					out = null;
				}
				if(in != null)
				{
					in.close();
					in = null;
				}
				if(rd != null)
				{
					rd.close();
					rd = null;
				}
			}
			catch(Exception e)
			{
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				Log.e(LOGTAG, "seq=" + seq + " " + writer.toString());
			}
		}
	}

	private static String byteArrayInputStream2String(ByteArrayInputStream byteArrayInputStream)
	{
		try
		{
			char[] data = new char[1024];
			StringBuffer stringBuffer = new StringBuffer(1024);
			BufferedReader rd = new BufferedReader(new InputStreamReader(byteArrayInputStream, Charset.forName("utf8")));
			int recvDataLen;
			while ((recvDataLen = rd.read(data)) != -1)
			{
				stringBuffer.append(data, 0, recvDataLen);
			}
			rd.close();
			return stringBuffer.toString();
		}
		catch (Exception e)
		{
			Log.e(LOGTAG, "", e);
		}
		finally
		{
			byteArrayInputStream.reset();
		}
		return "";
	}

	/**
	 * 发送请求并以字符串形式返回响应
	 *
	 * @param body ByteArrayInputStream 等可 reset 的输入流
	 */
	private static HttpResult<String> HttpSender(String method, String surl, HashMap<String, String> header, InputStream body, UploadProcessListener processListener) throws IOException
	{
		try
		{
			// Rewinds a ByteArrayInputStream to its start so a retry writes the full body again. A
			// stream without mark support throws here, and so does a null body; both are ignored,
			// and the null case is handled below.
			body.reset();
		}
		catch (Exception e)
		{
		}
		int seq = sequence++;
		URL url = new URL(surl);
		HttpURLConnection conn = okHttpClient.open(url);
		conn.setUseCaches(false);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(TIMEOUT);

		conn.setRequestMethod(method);
		for (HashMap.Entry<String, String> headerEntry : header.entrySet())
		{
			conn.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
		}

		OutputStream out = null;
		InputStream in = null;
		BufferedReader rd = null;
		try
		{
			// With no body nothing is written, and the request goes out as method and headers
			// only.
			if (body != null)
			{
				conn.setDoOutput(true);
				out = conn.getOutputStream();
				byte[] tmp = new byte[1024];
				int len;
				int sendDataLen = 0;
				// After reset, available() on a ByteArrayInputStream is the full body size. For a
				// 4096-byte body the loop reports 0.25, 0.5, 0.75 and 1.0; when it is 0 no
				// progress is reported, which avoids dividing by zero.
				int dataLen = body.available();
				while ((len = body.read(tmp)) > 0)
				{
					out.write(tmp, 0, len);
					sendDataLen += len;
					if(processListener != null && dataLen != 0)
					{
						processListener.onProcessUpdate(sendDataLen * 1.0f / dataLen);
					}
				}
				out.close();
			}
			// Sends the request if it has not gone out yet and reads the status, which is kept for
			// the HttpResult even though an error status throws below.
			int code = conn.getResponseCode();
			in = conn.getErrorStream();
			if (in == null)
			{
				in = conn.getInputStream();
			}
			else
			{
				if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
				{
					in = new GZIPInputStream(in);
				}
				char[] data = new char[1024];
				StringBuffer contentBuffer = new StringBuffer(1024);
				rd = new BufferedReader(new InputStreamReader(in, Charset.forName("utf8")));
				int recvDataLen;
				while ((recvDataLen = rd.read(data)) != -1)
				{
					contentBuffer.append(data, 0, recvDataLen);
				}
				Log.e(LOGTAG, "seq=" + seq + " " + contentBuffer.toString());

				in.close();
				rd.close();


				in = conn.getInputStream();
			}
			if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
			{
				in = new GZIPInputStream(in);
			}
			char[] data = new char[1024];
			StringBuilder contentBuilder = new StringBuilder(1024);
			rd = new BufferedReader(new InputStreamReader(in, Charset.forName("utf8")));
			int recvDataLen;
			while ((recvDataLen = rd.read(data)) != -1)
			{
				contentBuilder.append(data, 0, recvDataLen);
			}
			in.close();
			rd.close();
			String result = contentBuilder.toString();

			// Wraps the decoded text together with the status code and every response header,
			// which getETag reads later.
			return new HttpResult<String>(result, code, conn.getHeaderFields());
		}
		catch (IOException e)
		{
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			Log.e(LOGTAG, "seq=" + seq + " " + writer.toString());
			throw e;
		}
		finally
		{
			try
			{
				// Closing a ByteArrayInputStream has no effect, so a later retry can still reset
				// and resend it.
				if(body != null)
				{
					body.close();
					body = null;
				}
				if(out != null)
				{
					out.close();
					out = null;
				}
				if(in != null)
				{
					in.close();
					in = null;
				}
				if(rd != null)
				{
					rd.close();
					rd = null;
				}
			}
			catch(Exception e)
			{
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				Log.e(LOGTAG, "seq=" + seq + " " + writer.toString());
			}
		}
	}

	private static StringBuilder parseTrunkStringData(StringBuilder contentBuilder)
	{
		int dataLength;
		int index = 0;
		StringBuilder result = new StringBuilder(contentBuilder.length());
		for (; ; )
		{
			int start = index;
			index = contentBuilder.indexOf("\r\n", index);
			if (index == -1)
			{
				break;
			}
			String chunkLengthStr = contentBuilder.substring(start, index);
			index += 2;
			dataLength = Integer.parseInt(chunkLengthStr, 16);
			if (dataLength == 0)
			{
				break;
			}
			else
			{
				result.append(contentBuilder.subSequence(index, index + dataLength));
			}
			index += dataLength + 2;
		}
		return result.length() == 0 ? contentBuilder : result;
	}

	/**
	 * 发送请求并以输入流形式返回响应
	 *
	 * @param body InputStream body
	 */
	private static HttpResult<InputStream> HttpInputStreamSender(String method, String surl, HashMap<String, String> header, InputStream body) throws IOException
	{
		try
		{
			// Rewinds the body so each retry or later call resends it from the start.
			body.reset();
		}
		catch (Exception e)
		{
		}
		int seq = sequence++;
		URL url = new URL(surl);
		HttpURLConnection conn = okHttpClient.open(url);
		conn.setUseCaches(false);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(TIMEOUT);

		conn.setRequestMethod(method);
		for (HashMap.Entry<String, String> headerEntry : header.entrySet())
		{
			conn.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
		}

		OutputStream out = null;
		InputStream in = null;
		BufferedReader rd = null;
		// Decides in finally whether the response stream is closed here. On success the caller
		// gets it in HttpResult.data and must close it.
		boolean hasException = false;
		try
		{
			if (body != null)
			{
				conn.setDoOutput(true);
				out = conn.getOutputStream();
				byte[] tmp = new byte[1024];
				int len;
				// Streams the body without progress reporting, unlike HttpSender.
				while ((len = body.read(tmp)) > 0)
				{
					out.write(tmp, 0, len);
				}
				out.close();
			}
			int code = conn.getResponseCode();
			in = conn.getErrorStream();
			if (in == null)
			{
				in = conn.getInputStream();
			}
			else
			{
				if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
				{
					in = new GZIPInputStream(in);
				}
				char[] data = new char[1024];
				StringBuffer contentBuffer = new StringBuffer(1024);
				rd = new BufferedReader(new InputStreamReader(in, Charset.forName("utf8")));
				int recvDataLen;
				while ((recvDataLen = rd.read(data)) != -1)
				{
					contentBuffer.append(data, 0, recvDataLen);
				}
				Log.e(LOGTAG, "seq=" + seq + " " + contentBuffer.toString());

				in.close();
				rd.close();

				in = conn.getInputStream();
			}
			// Wraps the stream so the caller reads decompressed bytes straight from
			// HttpResult.data.
			if ("gzip".equals(conn.getHeaderField("Content-Encoding")))
			{
				in = new GZIPInputStream(in);
			}
			Map<String, List<String>> headers = conn.getHeaderFields();
			return new HttpResult<InputStream>(in, code, headers);
		}
		catch (IOException e)
		{
			hasException = true;
			StringWriter writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			Log.e(LOGTAG, "seq=" + seq + " " + writer.toString());
			throw e;
		}
		finally
		{
			try
			{
				if(body != null)
				{
					body.close();
					body = null;
				}
				if(out != null)
				{
					out.close();
					out = null;
				}
				// 成功时输入流交给调用方，不在这里关闭
				if (hasException)
				{
					if(in != null)
					{
						in.close();
						in = null;
					}
				}
				// Non-null only if an error body was read above, and that reader is already closed
				// by then.
				if(rd != null)
				{
					rd.close();
					rd = null;
				}
			}
			catch(Exception e)
			{
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				Log.e(LOGTAG, "seq=" + seq + " " + writer.toString());
			}
		}
	}

	/**
	 * getDataLength must return exactly as many bytes as printEntity writes, because the sum sets
	 * the connection's fixed streaming length. printEntity reports each chunk it writes to the
	 * flow listener.
	 */
	public static interface MultipartEntity
	{
		void printEntity(OutputStream out, MultipartFlowListener processListener) throws UnsupportedEncodingException, IOException;
		int getDataLength() throws UnsupportedEncodingException;
	}

	/**
	 * Sums the part bytes written so far and turns the total into a fraction; with a null listener
	 * (postMultipart() without a listener) it only counts.
	 */
	private static class MultipartFlowListener
	{
		private int totalByteCount;
		private int sendByteCount;
		private UploadProcessListener listener;

		public MultipartFlowListener(int totalByteCount, UploadProcessListener listener)
		{
			this.totalByteCount = totalByteCount;
			this.listener = listener;
			sendByteCount = 0;
		}

		/**
		 * With totalByteCount 1000, two calls of 250 bytes each bring the listener to 0.5.
		 */
		public void onFlowUpdate(int byteCount)
		{
			sendByteCount += byteCount;
			if(listener != null)
			{
				listener.onProcessUpdate(sendByteCount * 1.0f / totalByteCount);
			}
		}
	}

	/**
	 * Holds one text field: a Content-Disposition line naming the key, a blank line, the value and
	 * a trailing CRLF.
	 */
	public static class MultipartStringEntity implements MultipartEntity
	{
		static final String frefix = "Content-Disposition: form-data; name=\"%s\"\r\n\r\n";

		private String key;
		private String value;

		@Override
		public void printEntity(OutputStream os, MultipartFlowListener processListener) throws UnsupportedEncodingException, IOException
		{
			// Builds exactly the text getDataLength measures, so the two stay equal. For key "a"
			// and value "b" the part is 44 header bytes plus 1 plus 2, which is 47. Counting
			// encoded UTF-8 bytes rather than chars keeps non-ASCII values correct.
			StringBuilder stringBuilder = new StringBuilder(256);
			stringBuilder.append(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key));
			stringBuilder.append(value);
			stringBuilder.append("\r\n");

			byte[] data = stringBuilder.toString().getBytes("utf-8");
			os.write(data);
			processListener.onFlowUpdate(data.length);
		}

		@Override
		public int getDataLength() throws UnsupportedEncodingException
		{
			StringBuilder stringBuilder = new StringBuilder(256);
			stringBuilder.append(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key));
			stringBuilder.append(value);
			stringBuilder.append("\r\n");
			byte[] data = stringBuilder.toString().getBytes("utf-8");
			return data.length;
		}

		public MultipartStringEntity(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return "key=" + key + " value=" + value;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode()
		{
			// Uses key and value with nulls treated as equal, so builders holding equal text parts
			// compare equal and hash alike.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MultipartStringEntity other = (MultipartStringEntity) obj;
			if (key == null)
			{
				if (other.key != null)
					return false;
			}
			else if (!key.equals(other.key))
				return false;
			if (value == null)
			{
				if (other.value != null)
					return false;
			}
			else if (!value.equals(other.value))
				return false;
			return true;
		}
	}

	/**
	 * Holds a file part, described as application/octet-stream under the given field name and file
	 * name.
	 */
	public static class MultipartStreamEntity implements MultipartEntity
	{
		static final String desc = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n" + "Content-Type: application/octet-stream\r\n\r\n";
		private String key;
		private String fileName;
		private File file;

		@Override
		public void printEntity(OutputStream os, MultipartFlowListener processListener) throws UnsupportedEncodingException, IOException
		{
			// Opens the file on every call and closes it in finally, so each retry re-reads it
			// from disk from the beginning.
			InputStream is = new FileInputStream(file);
			try
			{
				// writer description
				byte[] data = String.format(desc, key, fileName).getBytes("utf-8");
				os.write(data);
				processListener.onFlowUpdate(data.length);

				// writer file into inputstream
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, len);
					processListener.onFlowUpdate(len);
				}

				data = "\r\n".getBytes("utf-8");
				os.write(data);
				processListener.onFlowUpdate(data.length);
			}
			finally
			{
				is.close();
			}
		}

		@Override
		public int getDataLength() throws UnsupportedEncodingException
		{
			// Header text plus trailing CRLF plus file.length(), read at this moment; if the
			// file's size changes before printEntity runs, the fixed streaming length no longer
			// matches.
			String temp = String.format(desc, key, fileName);
			int len = (temp + "\r\n").getBytes("utf-8").length;
			return (int) (len + file.length());
		}

		/**
		 * Uses the file's own name as the upload file name. The file is not opened until
		 * printEntity, so a missing file shows up only there.
		 */
		public MultipartStreamEntity(String key, File file) throws FileNotFoundException
		{
			this(key, file.getName(), file);
		}

		public MultipartStreamEntity(String key, String fileName, File file) throws FileNotFoundException
		{
			this.key = key;
			this.fileName = fileName;
			this.file = file;
		}

		@Override
		public String toString()
		{
			return "key=" + key + " fileName=" + fileName + " file=" + file.getAbsoluteFile();
		}

		@Override
		public int hashCode()
		{
			// Hash and equality cover the file, the file name and the key.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MultipartStreamEntity other = (MultipartStreamEntity) obj;
			if (file == null)
			{
				if (other.file != null)
					return false;
			}
			else if (!file.equals(other.file))
				return false;
			if (fileName == null)
			{
				if (other.fileName != null)
					return false;
			}
			else if (!fileName.equals(other.fileName))
				return false;
			if (key == null)
			{
				if (other.key != null)
					return false;
			}
			else if (!key.equals(other.key))
				return false;
			return true;
		}
	}

	/**
	 * Holds a mutable request setup that is reused across retries. get, post and the stream
	 * methods send inputStreamBody, while only postMultipart sends multipartBody.
	 */
	public static class HttpBuilder
	{
		/**
		 * Total number of attempts, not extra retries: 2 means at most two sends. At 0 or below no
		 * request is sent, and throw ioException with null raises a NullPointerException.
		 */
		public int RETRY_COUNT = 2;
		private String queryString = null;
		private HashMap<String, String> headers = new HashMap<String, String>();
		private MultipartEntity[] multipartBody;
		private InputStream inputStreamBody;
		private String surl;

		/**
		 * Every request asks for gzip, which the senders decompress, and carries the combined user
		 * agent.
		 */
		public HttpBuilder()
		{
			headers.put("Accept", "*/*");
			headers.put("Accept-Encoding", "gzip");
			headers.put("User-Agent", getUserAgent());
		}

		/**
		 * Reads the app_name string resource through GlobalContextHelper each time a builder is
		 * constructed. An unset http.agent property shows up as the text "null".
		 */
		String getUserAgent()
		{
			//返回结果形如：<http.agent> Apache-HttpClient/UNAVAILABLE (java 1.4) <app_name>
			String defaultUserAgent = System.getProperty("http.agent");
			return defaultUserAgent + " Apache-HttpClient/UNAVAILABLE (java 1.4) " + GlobalContextHelper.getContext().getString(R.string.app_name);
		}

		public HttpBuilder(String surl)
		{
			this();
			this.surl = surl;
		}

		/**
		 * Covers every field, including headers, so getRequestHash changes with headers and
		 * RETRY_COUNT. A ByteArrayInputStream body contributes its identity hash, so builders with
		 * identical form content still differ.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + RETRY_COUNT;
			result = prime * result + ((headers == null) ? 0 : headers.hashCode());
			result = prime * result + ((inputStreamBody == null) ? 0 : inputStreamBody.hashCode());
			result = prime * result + Arrays.hashCode(multipartBody);
			result = prime * result + ((queryString == null) ? 0 : queryString.hashCode());
			result = prime * result + ((surl == null) ? 0 : surl.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HttpBuilder other = (HttpBuilder) obj;
			if (RETRY_COUNT != other.RETRY_COUNT)
				return false;
			if (headers == null)
			{
				if (other.headers != null)
					return false;
			}
			else if (!headers.equals(other.headers))
				return false;
			if (inputStreamBody == null)
			{
				if (other.inputStreamBody != null)
					return false;
			}
			else if (!inputStreamBody.equals(other.inputStreamBody))
				return false;
			if (!Arrays.equals(multipartBody, other.multipartBody))
				return false;
			if (queryString == null)
			{
				if (other.queryString != null)
					return false;
			}
			else if (!queryString.equals(other.queryString))
				return false;
			if (surl == null)
			{
				if (other.surl != null)
					return false;
			}
			else if (!surl.equals(other.surl))
				return false;
			return true;
		}

		/**
		 * 请求hash
		 */
		public String getRequestHash()
		{
			StringBuilder sb = new StringBuilder();
			String hashCode = hashCode() + "";
			sb.append(surl).append(hashCode);
			return MD5.compute(sb.toString());
		}

		public HttpBuilder url(String surl)
		{
			this.surl = surl;
			return this;
		}

		/**
		 * Takes keys and values in alternating order and replaces any earlier query string. A null
		 * value becomes empty, so ("a","x y","b",null) yields "a=x+y&b="; an odd count throws
		 * ArrayIndexOutOfBoundsException on the last key.
		 */
		public HttpBuilder queryString(String... keyAndValues) throws UnsupportedEncodingException
		{
			StringBuilder paramValue = new StringBuilder(1024);
			for (int i = 0; i < keyAndValues.length; i += 2)
			{
				if (i != 0)
				{
					paramValue.append("&");
				}
				paramValue.append(URLEncoder.encode(keyAndValues[i], "UTF-8"));
				paramValue.append("=");
				paramValue.append(URLEncoder.encode(keyAndValues[i + 1] == null ? "" : keyAndValues[i + 1], "UTF-8"));
			}
			queryString = paramValue.toString();
			return this;
		}

		/**
		 * 在参数前添加默认参数
		 *
		 * oauth_token  当前登录的用户token（仅登录时）
		 * __uid        当前登录的用户id（仅登录时）
		 * ver          版本号
		 * __imei       imei
		 * appname      appname
		 * lan          language
		 * apptype      app类型
		 */
		public HttpBuilder queryStringWithDefault(Map<String, String> keyAndValue) throws UnsupportedEncodingException
		{
			// Pairs follow the map's iteration order.
			String[] keyAndValues = new String[keyAndValue.size() * 2];
			int i = 0;
			for (Map.Entry<String, String> entry : keyAndValue.entrySet())
			{
				keyAndValues[i] = entry.getKey();
				keyAndValues[i + 1] = entry.getValue();
				i = i + 2;
			}
			return queryStringWithDefault(keyAndValues);
		}

		/**
		 * Puts the defaults before the caller's pairs, seven pairs when logged in and five
		 * otherwise, then replaces the whole query string. A caller key that repeats a default
		 * appears twice.
		 */
		public HttpBuilder queryStringWithDefault(String... keyAndValue) throws UnsupportedEncodingException
		{
			String[] defaultValue;
			if (LoginInfo.getSingleton().isValid())
			{
				defaultValue = new String[]{
						"oauth_token", LoginInfo.getSingleton().getToken(),
						"__uid", "" + LoginInfo.getSingleton().getId(),
						"ver", GlobalContextHelper.getSingleton().getVersionName(),
						"__imei", GlobalContextHelper.getSingleton().getIMEI(),
						"appname", GlobalContextHelper.getContext().getString(R.string.app_name),
						"lan", SysConfigManager.getSysLan(),
						"apptype", "" + NetworkEngine.getSingleton().getAppType()
				};
			}
			else
			{
				defaultValue = new String[]{
						"ver", GlobalContextHelper.getSingleton().getVersionName(),
						"__imei", GlobalContextHelper.getSingleton().getIMEI(),
						"appname", GlobalContextHelper.getContext().getString(R.string.app_name),
						"lan", SysConfigManager.getSysLan(),
						"apptype", "" + NetworkEngine.getSingleton().getAppType()
				};
			}

			int kavLength = keyAndValue.length;
			int dvvLength = defaultValue.length;
			String[] keyAndValues = new String[kavLength + dvvLength];
			System.arraycopy(defaultValue, 0, keyAndValues, 0, dvvLength);
			System.arraycopy(keyAndValue, 0, keyAndValues, dvvLength, kavLength);
			return queryString(keyAndValues);
		}

		/**
		 * Falls back to queryString when nothing is set yet; otherwise each pair gets a leading
		 * "&", so "a=1" plus ("b","2") becomes "a=1&b=2".
		 */
		public HttpBuilder appendqueryString(String... keyAndValues) throws UnsupportedEncodingException
		{
			if (queryString == null || queryString.length() == 0)
			{
				return queryString(keyAndValues);
			}
			else
			{
				StringBuilder paramValue = new StringBuilder(1024);
				for (int i = 0; i < keyAndValues.length; i += 2)
				{
					paramValue.append("&");
					paramValue.append(URLEncoder.encode(keyAndValues[i], "UTF-8"));
					paramValue.append("=");
					paramValue.append(URLEncoder.encode(keyAndValues[i + 1] == null ? "" : keyAndValues[i + 1], "UTF-8"));
				}
				paramValue.insert(0, queryString);
				queryString = paramValue.toString();
			}
			return this;
		}

		/**
		 * Overwrites an entry with the same key, including the defaults set in the constructor.
		 */
		public HttpBuilder header(String key, String value)
		{
			headers.put(key, value);
			return this;
		}

		/**
		 * Encodes pairs as in queryString and stores the UTF-8 bytes in a ByteArrayInputStream,
		 * which supports reset, so every retry resends the same body.
		 */
		public HttpBuilder formBody(String... keyAndValues) throws UnsupportedEncodingException
		{
			StringBuilder paramValue = new StringBuilder(1024);
			for (int i = 0; i < keyAndValues.length; i += 2)
			{
				if (i != 0)
				{
					paramValue.append("&");
				}
				paramValue.append(URLEncoder.encode(keyAndValues[i], "UTF-8"));
				paramValue.append("=");
				paramValue.append(URLEncoder.encode(keyAndValues[i + 1] == null ? "" : keyAndValues[i + 1], "UTF-8"));
			}
			inputStreamBody = new ByteArrayInputStream(paramValue.toString().getBytes("utf-8"));

			return this;
		}

		public HttpBuilder formBody(Map<String, String> keyAndValue) throws UnsupportedEncodingException
		{
			String[] keyAndValues = new String[keyAndValue.size() * 2];
			int i = 0;
			for (Map.Entry<String, String> entry : keyAndValue.entrySet())
			{
				keyAndValues[i] = entry.getKey();
				keyAndValues[i + 1] = entry.getValue();
				i = i + 2;
			}
			formBody(keyAndValues);
			return this;
		}

		/**
		 * Stores the array as given; only postMultipart reads it.
		 */
		public HttpBuilder multipartBody(MultipartEntity... entities)
		{
			multipartBody = entities;
			return this;
		}

		/**
		 * A null array leaves any earlier body in place.
		 */
		public HttpBuilder body(byte[] body)
		{
			if (body != null)
			{
				inputStreamBody = new ByteArrayInputStream(body);
			}
			return this;
		}

		/**
		 * The senders reset and close the body on each attempt, so a stream that cannot be rewound
		 * and read again after close is usable for only one attempt.
		 */
		public HttpBuilder inputStreamBody(InputStream inputStream)
		{
			inputStreamBody = inputStream;
			return this;
		}

		/**
		 * Adds the query with "&" if the URL already has a "?", so "/list?page=2" plus "a=1"
		 * becomes "/list?page=2&a=1".
		 */
		private String appendQueryString(String surl, String queryString)
		{
			if (queryString != null && !"".equals(queryString))
			{
				StringBuilder sb = new StringBuilder(2048);
				if (surl.indexOf("?") != -1)
				{
					sb.append(surl).append("&").append(queryString);
				}
				else
				{
					sb.append(surl).append("?").append(queryString);
				}
				surl = sb.toString();
			}
			return surl;
		}

		public String post() throws IOException
		{
			return postExt().data;
		}

		public HttpResult<String> postExt() throws IOException
		{
			return postExt(null);
		}

		public String post(UploadProcessListener processListener) throws IOException
		{
			return postExt(processListener).data;
		}

		/**
		 * Rebuilds the URL and resends the stored body on each attempt, returns the first success,
		 * and rethrows the last IOException once every attempt has failed.
		 */
		public HttpResult<String> postExt(UploadProcessListener processListener) throws IOException
		{
			IOException ioException = null;
			for (int retry = RETRY_COUNT; retry > 0; --retry)
			{
				try
				{
					return HttpSender("POST", appendQueryString(surl, queryString), headers, inputStreamBody, processListener);
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "", e);
					ioException = e;
				}
			}
			throw ioException;
		}

		public String get() throws IOException
		{
			return getExt().data;
		}

		/**
		 * Passes inputStreamBody as well, so a body set on the builder is also written on GET.
		 */
		public HttpResult<String> getExt() throws IOException
		{
			IOException ioException = null;
			for (int retry = RETRY_COUNT; retry > 0; --retry)
			{
				try
				{
					return HttpSender("GET", appendQueryString(surl, queryString), headers, inputStreamBody, null);
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "", e);
					ioException = e;
				}
			}
			throw ioException;
		}

		/**
		 * On success the caller owns HttpResult.data and must close it.
		 */
		public HttpResult<InputStream> getStreamExt() throws IOException
		{
			IOException ioException = null;
			for (int retry = RETRY_COUNT; retry > 0; --retry)
			{
				try
				{
					return HttpInputStreamSender("GET", appendQueryString(surl, queryString), headers, inputStreamBody);
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "", e);
					ioException = e;
				}
			}
			throw ioException;
		}

		public InputStream getStream() throws IOException
		{
			return getStreamExt().data;
		}

		public HttpResult<InputStream> postStreamExt() throws IOException
		{
			IOException ioException = null;
			for (int retry = RETRY_COUNT; retry > 0; --retry)
			{
				try
				{
					return HttpInputStreamSender("POST", appendQueryString(surl, queryString), headers, inputStreamBody);
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "", e);
					ioException = e;
				}
			}
			throw ioException;
		}

		public InputStream postStream() throws IOException
		{
			return postStreamExt().data;
		}

		public String postMultipart() throws IOException
		{
			return postMultipart(null);
		}

		/**
		 * Generates one boundary per call and reuses it for every retry. The Content-Type header
		 * stays on the builder after the call.
		 */
		public String postMultipart(UploadProcessListener processListener) throws IOException
		{
			IOException ioException = null;

			String bound = getRandomBound();
			headers.put("Content-Type", String.format("multipart/form-data; boundary=%s", bound));
			for (int retry = RETRY_COUNT; retry > 0; --retry)
			{
				try
				{
					return HttpMultipartSender("POST", appendQueryString(surl, queryString), headers, bound, multipartBody, processListener);
				}
				catch (IOException e)
				{
					Log.e(LOGTAG, "", e);
					ioException = e;
				}
			}
			throw ioException;
		}

		/**
		 * Returns "----" followed by 30 chars from a 62-char alphabet, 34 chars in all. Because
		 * the generator is seeded with the current time, two calls in the same millisecond produce
		 * the same boundary.
		 */
		private static String getRandomBound()
		{
			// BOUND字符集可扩展
			final String MULTIPART_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
			final int mBoundaryLength = 30;

			Random rand = new Random(System.currentTimeMillis());
			StringBuffer buf = new StringBuffer(mBoundaryLength + 4);
			buf.append("----");

			for (int i = 0; i < mBoundaryLength; i++)
			{
				int index = rand.nextInt(MULTIPART_CHARS.length());
				buf.append(MULTIPART_CHARS.charAt(index));
			}
			return buf.toString();
		}
	}

	/**
	 * Bundles the response payload with its status code and the full response header map.
	 */
	public static class HttpResult<T>
	{
		public T data;
		public int code;
		public Map<String, List<String>> header;

		public HttpResult(T data, int code, Map<String, List<String>> header)
		{
			this.data = data;
			this.code = code;
			this.header = header;
		}

		/**
		 * Tries "ETag" first and then "etag", and returns the first value, or null when neither is
		 * present; header must be non-null.
		 */
		public String getETag()
		{
			List<String> values = header.get("ETag");
			if (values == null || values.size() == 0)
			{
				values = header.get("etag");
				if (values == null || values.size() == 0)
				{
					return null;
				}
			}
			return values.get(0);
		}
	}
}
