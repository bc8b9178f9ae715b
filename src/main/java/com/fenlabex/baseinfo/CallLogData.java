/*
 * Holds one call-log entry: either an app audio or video call identified by user id and session
 * id, or an outgoing phone call identified by name and number, plus status, duration, date and a
 * read flag. The first two constructors fill one group and set the other to 0 or empty strings,
 * and the third restores every field including the id. Entries sort newest first by date. Equality
 * first accepts a shared nonzero id or a shared nonempty session id, then falls back to comparing
 * every field except id and session id.
 */
package com.fenlabex.baseinfo;

public class CallLogData implements Comparable<CallLogData>{

	public enum CallLogType {
		/**
		 * 音频呼入
		 */
		FreeCallInComing,
		/**
		 * 音频呼出 
		 */
		FreeCallOutgoing,
		/**
		 * 视频呼入
		 */
		VideoCallIncoming,
		/**
		 * 视频呼出
		 */
		VideoCallOutgoing,
		
		/**
		 * pstn呼出的电话记录
		 */
		CallOut,
	}
	
	public enum CallStatus {
		Complete,
		Miss,
		NoAnswer,
		Decline
	}

	/**
	 * Stays 0 with the first two constructors until setId is called, and equals ignores id
	 * matching while this entry's id is 0.
	 */
	private long id = 0;
	private CallLogType type;
	
	private CallStatus status;
	
	// for free call and video call
	private int userId;
	/**
	 * Empty for phone-call entries; equals uses it as an identity key only when it is nonempty.
	 */
	private String sessionId;
	
	// for call out
	private String name;
	private String phoneNumber;
	
	private int duration;
	private long date;
	private boolean isRead;

	/**
	 * Builds a phone-call entry with userId 0 and an empty sessionId, so equals can only match it
	 * by id or by comparing fields.
	 */
	public CallLogData(CallLogType type, CallStatus status, String name, String phoneNumber, int duration, long date, boolean isRead){
		super();
		this.type = type;
		
		this.status = status;
		
		this.userId = 0;
		this.sessionId = "";
		
		this.name = name;
		this.phoneNumber = phoneNumber;
		
		this.duration = duration;
		this.date = date;
		this.isRead = isRead;
	}
	
	/**
	 * Builds an app call entry; name and phone number become empty strings rather than null.
	 */
	public CallLogData(CallLogType type, CallStatus status, int userid, String sessionId, int duration, long date, boolean isRead){
		super();
		this.type = type;
		
		this.status = status;
		
		this.userId = userid;
		this.sessionId = sessionId;
		
		this.name = "";
		this.phoneNumber = "";
		
		this.duration = duration;
		this.date = date;
		this.isRead = isRead;
	}
	
	/**
	 * Restores an entry with every field given, including id, so id matching in equals works for
	 * it.
	 */
	public CallLogData(long id, CallLogType type, CallStatus status, int userid, String sessionId, String name, String phoneNumber, int duration, long date, boolean isRead){
		super();
		this.id = id;
		this.type = type;
		this.status = status;
		
		this.userId = userid;
		this.sessionId = sessionId;
		
		this.name = name;
		this.phoneNumber = phoneNumber;
		
		this.duration = duration;
		this.date = date;
		this.isRead = isRead;
	}

		
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public CallLogType getType() {
		return type;
	}

	public CallStatus getStatus() {
		return status;
	}

	public int getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public int getDuration(){
		return duration;
	}
	
	public long getDate() {
		return date;
	}

	public boolean isRead() {
		return isRead;
	}

	/**
	 * One-way: there is no way to set the flag back to unread.
	 */
	public void setRead(){
		isRead = true;
	}
	
	public String getSessionId(){
		return sessionId;
	}

	@Override
	public int compareTo(CallLogData another) {
		// Reverses the natural order so Collections.sort puts the latest date first; for example,
		// dates 200 and 100 give -1 for the 200 entry, which places it before the 100 entry.
		return (this.date == another.date ? 0 : (this.date > another.date ? -1 : 1));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit date into an int by XORing its high and low halves; id and sessionId do
		// not take part in the hash.
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + duration;
		result = prime * result + (isRead ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + userId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CallLogData other = (CallLogData) obj;
		// Returns equal early when both entries share a nonzero id, or when this entry's sessionId
		// is nonempty and matches the other's, whatever their dates or durations.
		if ((this.id != 0 && this.id == other.id) || 
				("".equals(this.sessionId) == false && this.sessionId.equals(other.sessionId))){
			return true;
		}
		// Otherwise every remaining field must match, with null-safe checks for name and phone
		// number.
		if (date != other.date)
			return false;
		if (duration != other.duration)
			return false;
		if (isRead != other.isRead)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (phoneNumber == null) {
			if (other.phoneNumber != null)
				return false;
		} else if (!phoneNumber.equals(other.phoneNumber))
			return false;
		if (status != other.status)
			return false;
		if (type != other.type)
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}
}
