package com.fenlabex.baseinfo;

/**
 * One ringtone choice: its title and the content URI path that DigiRingtoneManager plays. Both are
 * null for the "default" entry the settings screens add to the list.
 */
public class DigiRingtoneInfo {
	private String name;
	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
