/*
 * Holds a contact's name, phone, icon and friend flag. Only name and phone go through the DB JSON
 * methods, and the setters turn null into "" so those two fields are never null.
 */
package com.fenlabex.baseinfo;

import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {  "name", "phone" })
public class ContactFriendInfo
{
	private int mId;
	private String mName="";
	private String mPhone="";
	private String mIconUrl;
	private boolean mIsFriend;
	
	public ContactFriendInfo()
	{
		
	}
	public void setId(int id)
	{
		mId = id;
	}
	public int getId()
	{
		return mId;
	}
	public void setName(String name)
	{
		mName = name;
		if ( mName == null )
		{
			mName = "";
		}
	}
	public String getName()
	{
		return mName;
	}
	public void setPhone(String phone)
	{
		mPhone = phone;
		if ( mPhone==null )
		{
			mPhone = "";
		}
	}
	public String getPhone()
	{
		return mPhone;
	}
	public void setIconUrl(String icon_url)
	{
		mIconUrl = icon_url;
	}
	public String getIconUrl()
	{
		return mIconUrl;
	}
	
	public void setIsFriend(boolean auth)
	{
		mIsFriend = auth;
	}
	public boolean isFriend()
	{
		return mIsFriend;
	}
	
	// Matches when the names are equal and one phone ends with the other, so "12345" matches
	// "9912345". An empty phone matches any phone with the same name. b must not be null.
	public boolean isEquals(ContactFriendInfo b)
	{
		if ( b==this )
		{
			return true;
		}
		if ( b.getName().equals(mName)  && ( b.getPhone().endsWith(mPhone) || mPhone.endsWith(b.getPhone())) )
		{
			return true;
		}
		return false;
	}
	public void toDbJson(FastJSONObject kv)
	{

		kv.put("name", getName());
		kv.put("phone", getPhone());
	}
	// Setters turn missing or null values into "".
	public void fromDbJson(FastJSONObject kv)
	{
		setName ( kv.getString("name") );
		setPhone ( kv.getString("phone") );

	}

	@Override
	public String toString()
	{

		// hashCode() is not overridden, so this prints Object's identity hash.
		return hashCode()+" | "+mName+" | "+mPhone;
	}
}
