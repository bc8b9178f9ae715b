/*
 * Rewrites http URLs onto alternate candidate hosts and settles on the first one that loads. While
 * testing, redirectUrl keeps a per-URL attempt index: the first call returns the URL unchanged,
 * and each later call for the same URL tries the next candidate host. loadFinish reports the
 * outcome: a success fixes that index for all later URLs and ends testing, while a failure
 * discards the URL's attempts. Shared state changes under the instance lock.
 */
package net.frakbot.imageviewex;

import java.util.HashMap;
import java.util.LinkedList;

public class HttpRedirectHelper {
	static public HttpRedirectHelper sSingleton  = new HttpRedirectHelper();

	public static HttpRedirectHelper getSingleton() {
		return sSingleton;
	}

	/**
	 * Candidate hosts without duplicates, in insertion order; indexes held elsewhere point into
	 * this list.
	 */
	private LinkedList<String> sCandidateHost = new LinkedList<String>();
	private LinkedList<String> sCandidateHttpPrefix = new LinkedList<String>();
	/**
	 * Once false, redirectUrl skips trials and rewrites every URL with the fixed index pair.
	 */
	private boolean sIsNeedTestHost = true;
	private int sUsingHostIndex = -1;
	private int sUsingHttpPrefixIndex = -1;


	private static class IndexInfo {
		public int mUsingHostIndex;
		public int mUsingHttpPrefixIndex;
	};
	@SuppressWarnings("serial")
	private static class StringIndexInfoMap extends HashMap<String, IndexInfo> {};

	/**
	 * Trial state per URL, kept only while hosts are still being tested.
	 */
	StringIndexInfoMap mIndexInfoMap = new StringIndexInfoMap();

	public void addCandidateHost(String host){
		synchronized(this){
			for(String temp : sCandidateHost){
				if(temp.equals(host)){
					return ;
				}
			}
			sCandidateHost.add(host);		
		}
	}

	public String redirectUrl(String url) {
		if (url == null || !url.startsWith("http")) {
			return url;
		}

		synchronized(this){
			String retUrl = null;
			if (sIsNeedTestHost == false)
			{
				retUrl = convert(url, sUsingHostIndex, sUsingHttpPrefixIndex);
				return retUrl;
			}

			retUrl = url;
			IndexInfo indexInfo = mIndexInfoMap.get(url);
			if (indexInfo == null)
			{
				// A first attempt uses index -1, which convert leaves unrewritten, so the original
				// host is tried first.
				indexInfo = new IndexInfo();
				indexInfo.mUsingHostIndex = -1;
				indexInfo.mUsingHttpPrefixIndex = -1;

				mIndexInfoMap.put(url, indexInfo);
			}
			else
			{
				// With two candidates, repeated calls for one URL yield the original, host 0, host
				// 1, then null.
				indexInfo.mUsingHostIndex += 1;

				if (indexInfo.mUsingHostIndex >= sCandidateHost.size())
				{
					return null;
				}
			}

			retUrl = convert(url, indexInfo.mUsingHostIndex, indexInfo.mUsingHttpPrefixIndex);

			return retUrl;			
		}
	}
	public void loadFinish(String url, boolean isComplete) {
		if (sIsNeedTestHost == false)
		{
			return ;
		}
		
		synchronized(this){
			if (isComplete)
			{
				IndexInfo info = mIndexInfoMap.get(url);
				if (info != null)
				{
					sUsingHostIndex = info.mUsingHostIndex;
					sUsingHttpPrefixIndex = info.mUsingHttpPrefixIndex;
					sIsNeedTestHost = false;
					mIndexInfoMap.clear();
				}
			}
			else
			{
				// Dropping the entry makes the next redirectUrl for this URL start again from the
				// original host.
				mIndexInfoMap.remove(url);
			}
		}
		
	}

	private String convert(String url, int hostIndex, int httpPrefixIndex) {
		if (url == null) {
			return url;
		}
		String retUrl = url;

		if(hostIndex >= 0 && hostIndex < sCandidateHost.size())
		{
			String host = sCandidateHost.get(hostIndex);
			String findStr = "://";
			int findStart = retUrl.indexOf(findStr);
			int findEnd = findStart + findStr.length();
			int findSlashIndex = retUrl.indexOf('/', findEnd);
			// a url without a path has nothing after the host
			String rest = findSlashIndex >= 0 ? retUrl.substring(findSlashIndex) : "";

			retUrl = retUrl.substring(0, findEnd) + host + rest;
		}

		return retUrl;
	}
}
