/*
 * A chat item for a file attachment. It holds the remote name, URL and size along with device-side
 * state: a download id, a local path, a MIME type and a server resource id. Status comes from
 * which of these are set: a non-empty fileUrl means uploaded, a non-empty localFile means
 * downloaded, and downloadId -1 with no local file means no download has started. sendChatItem
 * asks the server whether the file's hash is already stored, uploads only if no URL is known after
 * that, saves the item through DataHelper and then fills the chat request with the resource id.
 * Progress is kept on the item and pushed to a weakly held progress bar.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.Http;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.videoalbum.service.HashIdCalculator;
import com.fenlabex.view.view.CircularProgressBar;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChatFileItem extends ChatItem{
	private String fileName;
	private String fileUrl;
	private long fileSize;
	/**
	 * -1 means no download has been started; isDownloadNotStart and isDownloading test against
	 * this value.
	 */
	private long downloadId = -1;
	private String localFile;
	private String mimeType;
	/**
	 * Stays -1 until the hash check or the upload returns an id from the server.
	 */
	private long resourceId = -1;
	
	//UI prop
	private float progress;
	/**
	 * A weak reference, so holding this item does not keep the bar reachable once its view is
	 * gone.
	 */
	private WeakReference<CircularProgressBar> uploadProgressBarRef;

	@Override
	public void toJson(FastJSONObject obj) {
		super.toJson(obj);
		// Device-side state (local path, download id, resource id) is written too, so a stored
		// item restores its upload and download status.
		obj.put(JsonKey.ChatItemKey.FileMsgName.name(), fileName);
		obj.put(JsonKey.ChatItemKey.FileMsgUrl.name(), fileUrl);
		obj.put(JsonKey.ChatItemKey.FileMsgSize.name(), fileSize);
		obj.put(JsonKey.ChatItemKey.FileMsgMimeType.name(), mimeType);
		obj.put(JsonKey.ChatItemKey.FileMsgLocalFile.name(), localFile);
		obj.put(JsonKey.ChatItemKey.FileMsgDownloadId.name(), downloadId);
		obj.put(JsonKey.ChatItemKey.FileMsgResourceId.name(), resourceId);
	}
	
	public void fromJson(FastJSONObject obj){
		super.fromJson(obj);
		fileName=obj.getString(JsonKey.ChatItemKey.FileMsgName.name());
		fileUrl=obj.getString(JsonKey.ChatItemKey.FileMsgUrl.name());
		fileSize=obj.getLongValue(JsonKey.ChatItemKey.FileMsgSize.name());
		downloadId=obj.getLongValue(JsonKey.ChatItemKey.FileMsgDownloadId.name());
		localFile=obj.getString(JsonKey.ChatItemKey.FileMsgLocalFile.name());
		mimeType=obj.getString(JsonKey.ChatItemKey.FileMsgMimeType.name());
		resourceId=obj.getLongValue(JsonKey.ChatItemKey.FileMsgResourceId.name());
	}
	
	@Override
	protected void fromServerJson(FastJSONObject json, FastJSONObject message) {
		super.fromServerJson(json, message);
		// The server's file object supplies only name, size and original URL; the device-side
		// fields are left as they were.
		FastJSONObject fileJson = message.getJSONObject("file");
		if(fileJson!=null){
			fileName = fileJson.getString("name");
			fileSize = fileJson.getIntValue("size");
			fileUrl = fileJson.getString("original");
		}
	}
	
	@Override
	public Spanned getChatMsgInfoText(Context context) {
		// The preview is just the file name, with no styling.
		String strLast = fileName;
		SpannableString realMsg = new SpannableString(strLast);
		return realMsg;
	}
	
	@Override
	public void updateFromLocal(ChatItem localItem) {
		// Copies only device-side fields from the stored copy, so the name, URL and size taken
		// from the server are kept; other item types are ignored.
		super.updateFromLocal(localItem);
		if(localItem instanceof ChatFileItem) {
			this.downloadId = ((ChatFileItem) localItem).downloadId;
			this.resourceId = ((ChatFileItem) localItem).resourceId;
			this.localFile = ((ChatFileItem) localItem).localFile;
			this.mimeType =((ChatFileItem) localItem).mimeType;
		}
	}

	@Override
	public int sendChatItem(Http.HttpBuilder chatBuilder,Http.UploadProcessListener processListener)throws Exception {
		// localFile must already point to the file being sent.
		File file = new File(getLocalFile());
		
		LoginInfo info = LoginInfo.getSingleton();
		int uid = info.getId();
		
		// The hash id is computed from the file path and the sender's uid as a string, and sent to
		// chat/checkMd5 so that a file the server already has is not uploaded again.
		String md5 = HashIdCalculator.calculateHashId(file.getAbsolutePath(), uid+"");
		Http.HttpBuilder checkBuilder = new Http.HttpBuilder(NetworkEngine.getSingleton().api_rootUrl);
		checkBuilder.queryStringWithDefault("r", "chat/checkMd5").formBody("md5", md5);
		String ret  = checkBuilder.post();
		
		FastJSONObject json = FastJSONObject.parseObject(ret);
		// A resourceId of 0 means the server does not have the file yet.
		long resourceid = json.getLongValue("resourceId");
		String url = json.getString("url");
		
		// Progress scale: 0.2 after the check, 0.2 to 0.95 during upload, and 0.95 once saved.
		processListener.onProcessUpdate(0.2f);
		
		// On a hit, setting the URL makes isUploaded true, so the upload block below is skipped.
		if(resourceid!=0){
			// the server already has this file
			setFileUrl(url);
			setResourceId(resourceid);
			
			processListener.onProcessUpdate(0.95f);
			DataHelper.insertOrUpdateChatItem(this);
		}
		
		// This also skips the upload for an item that already had a URL before this call.
		if(!this.isUploaded()){
			Http.HttpBuilder uploadBuilder = new Http.HttpBuilder(NetworkEngine.getSingleton().api_rootUrl);
			Http.MultipartStreamEntity fileEntity = new Http.MultipartStreamEntity("file",file.getName(),file);
			Http.MultipartStringEntity md5Entity = new Http.MultipartStringEntity("md5", md5);
			uploadBuilder.multipartBody(fileEntity,md5Entity);
			uploadBuilder.queryStringWithDefault("r", "chat/upload");
			
			String uploadRet = uploadBuilder.postMultipart(new Http.UploadProcessListener() {
				@Override
				public void onProcessUpdate(float process) {
					// Upload progress is mapped into 0.2 to 0.95; for example, half uploaded gives
					// 0.2 + 0.75 × 0.5 = 0.575.
					processListener.onProcessUpdate(0.2f+0.75f*process);
				}
			});
			
			
			json = FastJSONObject.parseObject(uploadRet);
			resourceid = json.getLongValue("resourceId");
			url = json.getString("url");
			
			setFileUrl(url);
			setResourceId(resourceid);
			
			processListener.onProcessUpdate(0.95f);
			// The item is saved with its new URL and resource id before the chat request is
			// filled.
			DataHelper.insertOrUpdateChatItem(this);
		}
		
		// This only fills the form body of chatBuilder with resource type 3 and does not call
		// super.sendChatItem, unlike the card and location items.
		chatBuilder.formBody("msg_text", getMsgText(),
				"resource_id",getResourceId()+"",
				"resource_type","3");
		return 0;
	}
	
	public String getFileName() {
		return fileName;
	}
	public String getFileUrl() {
		return fileUrl;
	}
	
	public long getFileSize() {
		return fileSize;
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * The bar is updated only while the weak reference still holds it; otherwise only the stored
	 * value changes.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		if(uploadProgressBarRef!=null){
			CircularProgressBar bar = uploadProgressBarRef.get();
			if(bar!=null){
				bar.setProgress(progress);
			}
		}
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setLocalFile(String localFile) {
		this.localFile = localFile;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public boolean isUploading(){
		// True for a file that exists on the device but has no server URL yet.
		return TextUtils.isEmpty(fileUrl)&&!TextUtils.isEmpty(localFile);
	}
	
	public boolean isUploaded(){
		return !TextUtils.isEmpty(fileUrl);
	}

	public boolean isDownloadNotStart(){
		return downloadId==-1&&TextUtils.isEmpty(localFile);
	}
	
	public boolean isDownloading(){
		// A download id is set but no local path has been recorded yet.
		return downloadId!=-1&&TextUtils.isEmpty(localFile);
	}
	
	public boolean isDownloaded(){
		return !TextUtils.isEmpty(localFile);
	}

	public void setUploadProgressBar(CircularProgressBar bar) {
		// Each call replaces the previous reference, so only the last bar set receives progress.
		uploadProgressBarRef = new WeakReference<CircularProgressBar>(bar);
	}
	
}
