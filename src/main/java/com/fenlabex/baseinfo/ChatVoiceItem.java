/*
 * Represents a voice-message chat item. On top of ChatItem it holds the audio format, remote URL,
 * length, a played flag and a local file path. These fields are written to and read from JSON
 * under ChatItemKey names after the superclass's fields. updateFromLocal carries over the played
 * state and local file from a locally stored copy. Copying and forwarding are disabled for this
 * type.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.constant.JsonKey;
import com.fenlabex.utils.LogUtility;

import java.io.File;

public class ChatVoiceItem extends ChatItem{
	private String voice_type = null;
	private String voice_url = null;
	private int voice_length = 0;
	private boolean is_voice_played = false;
	private String local_voice_file = null;
	
	@Override
	public void toJson(FastJSONObject typeJso) {
		super.toJson(typeJso);
		// If one put throws, the error is logged and the remaining voice keys are not written.
		try {
			typeJso.put(JsonKey.ChatItemKey.voiceType.name(), voice_type);
			typeJso.put(JsonKey.ChatItemKey.voiceUrl.name(), voice_url);
			typeJso.put(JsonKey.ChatItemKey.voiceTime.name(), voice_length);
			typeJso.put(JsonKey.ChatItemKey.isVoicePlayed.name(), is_voice_played);
			typeJso.put(JsonKey.ChatItemKey.localVoicePath.name(), local_voice_file);
		} catch (Exception e) {
			LogUtility.error(e);
		}
	}

	@Override
	public void fromJson(FastJSONObject typeJso) {
		super.fromJson(typeJso);
		// Absent string keys leave the fields null.
		setVoice_type(typeJso.optString(JsonKey.ChatItemKey.voiceType.name(), null));
		setVoice_url(typeJso.optString(JsonKey.ChatItemKey.voiceUrl.name(), null));
		setVoice_length(typeJso.optInt(JsonKey.ChatItemKey.voiceTime.name()));
		setIs_voice_played(typeJso.optBoolean(JsonKey.ChatItemKey.isVoicePlayed.name()));
		setLocal_voice_file(typeJso.optString(JsonKey.ChatItemKey.localVoicePath.name(), null));
	}
	
	@Override
	public void updateFromLocal(ChatItem local) {
		// A null local copy is a no-op, and the superclass is not updated either.
		if(local == null) return;
		super.updateFromLocal(local);
		
		// Only device-side state is taken from the local copy. The URL, type and length keep the
		// values this object already has.
		if(local instanceof ChatVoiceItem){
			ChatVoiceItem voice_local = (ChatVoiceItem) local;
			setLocal_voice_file(voice_local.local_voice_file);
			setIs_voice_played(voice_local.is_voice_played);
		}
	}

	public String getVoice_url() {
		return voice_url;
	}

	public void setVoice_url(String voice_url) {
		this.voice_url = voice_url;
	}

	public boolean getIs_voice_played() {
		return is_voice_played;
	}

	public void setIs_voice_played(boolean is_voice_played) {
		this.is_voice_played = is_voice_played;
	}

	public int getVoice_length() {
		return voice_length;
	}

	public void setVoice_length(int voice_length) {
		this.voice_length = voice_length;
	}

	public String getVoice_type() {
		return voice_type;
	}

	public void setVoice_type(String voice_type) {
		this.voice_type = voice_type;
	}

	public String getLocal_voice_file() {
		return local_voice_file;
	}

	public void setLocal_voice_file(String local_voice_file) {
		this.local_voice_file = local_voice_file;
	}
	
	/**
	 * True only when a path is set and the file exists with non-zero length. An empty file counts
	 * as missing.
	 */
	public boolean isVoiceLocalFileExists(){
		if(local_voice_file != null){
			File file = new File(local_voice_file);
			if(file.exists() && file.length() > 0){
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean canCopy() {
		return false;
	}

	@Override
	public boolean canForward() {
		return false;
	}
	
	@Override
	public String toString() {
		return super.toString() + "|| " + this.voice_type + "+ "+ this.voice_url+ "+ "+this.voice_length+ "+ "+this.is_voice_played+ "+ "+this.local_voice_file;
	}
}
