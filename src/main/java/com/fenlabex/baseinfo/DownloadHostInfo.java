/*
 * Fetches the download host list at most once per process, and only in release builds. A reply
 * that parses as JSON is treated as an error and only logged. Any other reply sets mIsNewest so
 * that later calls return early. It is then parsed as XML and its host entries are traced.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.JSON;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadHostInfo {
	private static DownloadHostInfo sSingleton = new DownloadHostInfo();
	/**
	 * mIsNewest ends all further fetches after a non-JSON reply. mIsLoadingNew keeps a second
	 * request from starting while one is in flight.
	 */
	boolean mIsNewest;
	boolean mIsLoadingNew;
	
	public static DownloadHostInfo getSingleton(){
		return sSingleton;
	}
	
	public void loadNewest(){
		if(mIsNewest || mIsLoadingNew || AVC.compile_version!=AVC.CompileVersion.release)
			return;
		
		mIsLoadingNew = true;
		
		NetworkEngine.getSingleton().getDownHostInfo(
				new DigiStringHttpResponseHandler() {

					@Override
					public void onFinish(String res) {
						// Cleared first, so a null or JSON reply leaves both flags false and a
						// later call can retry.
						mIsLoadingNew = false;
						if (null != res) {
							try {
								JSON.parseObject(res);
								if (LogUtility.isEnable()) {
									LogUtility.trace("get download info failed: " + res);
								}
							} catch (Throwable t) {

								mIsNewest = true;
								DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
								// keep external entities out of the parsed response
								try {
									factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
									factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								} catch (ParserConfigurationException ignored) {
									// parser does not support these features
								}
								try {
									// Parse errors are logged, but mIsNewest is already true at
									// this point, so no retry follows.
									DocumentBuilder builder = factory.newDocumentBuilder();
									
									InputStream is = new ByteArrayInputStream(res.getBytes("UTF-8"));  
									Document dom = builder.parse(is);
									Element doc = dom.getDocumentElement();
									String host;
									NodeList docNodeList = doc.getChildNodes();
									// Only the first element child of the root and that child's
									// first element child are visited. Every element under the
									// latter is read as one host.
									for (int i = 0; i < docNodeList.getLength(); i++) {
										Node dictNode = docNodeList.item(i);
										if (dictNode.getNodeType() != Node.ELEMENT_NODE)
											continue;

										NodeList dictNodeList = dictNode.getChildNodes();
										for (int k = 0; k < dictNodeList.getLength(); k++) {
											Node rootNode = dictNodeList.item(k);
											if (rootNode.getNodeType() != Node.ELEMENT_NODE)
												continue;

											NodeList rootNodeList = rootNode.getChildNodes();
											for (int l = 0; l < rootNodeList.getLength(); l++) {
												Node sourceIpNode = rootNodeList.item(l);
												if (sourceIpNode.getNodeType() == Node.ELEMENT_NODE) {
													host = sourceIpNode.getTextContent();
													if (LogUtility.isEnable()) {
														LogUtility.trace("add redirect host: " + host);
													}
												}
											}
											break;
										}

										break;
									}

									is.close();
								} catch (Throwable e) {
									LogUtility.error(e);
								}
								return;
							}
						}
					}

				});
	}

}
