/*
 * Keeps an in-memory list of call-log entries in front of a database helper, sorted newest first,
 * and sends one broadcast after each change. getInstance lazily creates the shared instance, whose
 * constructor opens the database with the global context. loadData first merges old data and reads
 * the list on a background task. Then, on the main thread, it requests missed calls from the
 * network and adds only the entries not already in the list. Additions, deletions and mark-read
 * update the list and broadcast first, then write to the database on a background task.
 */
package com.fenlabex.baseinfo;

import android.os.AsyncTask;

import com.fenlabex.data.db.CallLogDatabaseHelper;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.global.context.helper.GlobalContextHelper;

import java.util.ArrayList;
import java.util.Collections;

public class CallLogManager {
	
	private static CallLogManager instance;
	
	private CallLogDatabaseHelper database;
	
	/**
	 * contains and remove rely on CallLogData.equals, so an entry counts as present when it
	 * matches by id, by nonempty session id, or by every field.
	 */
	private ArrayList<CallLogData> dataList;
	
	public static CallLogManager getInstance(){
		if (instance == null)
			instance = new CallLogManager();
		return instance;
	}
	
	private CallLogManager(){
		dataList = new ArrayList<CallLogData>();
		database = new CallLogDatabaseHelper(GlobalContextHelper.getContext());
	}
		
	public int getCount(){
		return dataList.size();
	}
	
	public CallLogData get(int i){
		return dataList.get(i);
	}
	
	public void loadData(){
		new AsyncTask<Void, Void, ArrayList<CallLogData>>() {

			@Override
			protected ArrayList<CallLogData> doInBackground(Void... params) {
				
				// Runs before the read, so the list returned already includes the merged rows.
				database.mergeOldData();
				
				return database.getCallLogList();
			}
			
			@Override
			protected void onPostExecute(ArrayList<CallLogData> result) {
				// 读取未接电话记录
				NetworkEngine.getSingleton().getMissedCallLog();
				
				// Skips entries already in the list, such as ones added through addCallLog while
				// the background read was running.
				for (CallLogData data : result){
					if (!dataList.contains(data)){
						dataList.add(data);
					}
				}
				// Sorts the merged list so the latest date comes first.
				Collections.sort(dataList);
				
				// notify callLog change
				updateUI();
			}
			
		}.execute();
	}
	
	/**
	 * 添加从网络获取的免费的未接来电记录
	 * @param dataList
	 */
	public void addMissFreeCallFromNet(ArrayList<CallLogData> dataList){
		// Goes through the same duplicate check, so a missed call already in the list is neither
		// added again nor notified again.
		addCallLog(dataList.toArray(new CallLogData[0]));
	}
	
	/**
	 * 添加输出通话记录
	 * @param name
	 * @param number
	 * @param duration
	 * @param date
	 */
	public void addCallOutLog(String name, String number, int duration, long date){
		// A zero or negative duration counts as unanswered, and outgoing phone-call entries are
		// created already marked read.
		CallLogData.CallStatus status = (duration > 0 ? CallLogData.CallStatus.Complete : CallLogData.CallStatus.NoAnswer);
		CallLogData data = new CallLogData(CallLogData.CallLogType.CallOut, status, name, number, duration, date, true);
		addCallLog(data);
	}
	
	/**
	 * 添加免费电话通话记录
	 * @param user
	 * @param sessionId
	 * @param isVideoCall 
	 * @param isCaller
	 * @param isAutoNo
	 * @param duration
	 */
	public void addFreeCallLog(int user, String sessionId, boolean isVideoCall,
			boolean isCaller, boolean isAutoNo, int duration) {
		// Scales the duration by 1000 so it shares the millisecond unit of
		// System.currentTimeMillis; for example, 5 becomes 5000, and the stored date is now minus
		// 5000, the call's start time.
		duration *= 1000;
		
		boolean isRead;
		CallLogData.CallStatus status;
		// Any positive duration gives Complete. With zero duration, a caller gets NoAnswer, an
		// auto-rejected callee gets an unread Miss, and any other callee gets Decline. Only Miss
		// leaves isRead false, which feeds getUnReadCallCount and the popup in addCallLog.
		if (duration > 0){
			isRead = true;
			status = CallLogData.CallStatus.Complete;
		} else {
			if (isCaller) {
				// 作为主叫
				isRead = true;
				status = CallLogData.CallStatus.NoAnswer;
			} else {
				// 作为被叫
				if (isAutoNo) {
					// 自动拒接表现为未接
					isRead = false;
					status = CallLogData.CallStatus.Miss;
				} else {
					isRead = true;
					status = CallLogData.CallStatus.Decline;
				}
			}
		}
		
		CallLogData.CallLogType type;
		if (isVideoCall) {
			if (isCaller) {
				type = CallLogData.CallLogType.VideoCallOutgoing;
			} else {
				type = CallLogData.CallLogType.VideoCallIncoming;
			}
		} else {
			if (isCaller) {
				type = CallLogData.CallLogType.FreeCallOutgoing;
			} else {
				type = CallLogData.CallLogType.FreeCallInComing;
			}
		}
		
		CallLogData data = new CallLogData(type, status, user, sessionId, duration, 
				System.currentTimeMillis() - duration, isRead);
		addCallLog(data);
	}
	
	/**
	 * Adds each entry not already present and shows a popup for each new Miss, using the user's
	 * name and large head URL. It then sorts, broadcasts, and inserts only the new entries into
	 * the database in the background.
	 */
	private void addCallLog(CallLogData... datas){
		final ArrayList<CallLogData> tempList = new ArrayList<CallLogData>();
		for (CallLogData data : datas){
			if (dataList.contains(data) == false){
				if (data.getStatus() == CallLogData.CallStatus.Miss) {//如果是未接则需要通知弹窗
					int id = data.getUserId();
					UserBean userBean=UserInfoManager.getSingleton().getUser(id);
					CallNotiInfoWrapper.getSingleton().noti(data.getUserId(), userBean.getName(), userBean.getLargeHeadUrl());
				}
				dataList.add(data);
				tempList.add(data);
			}
		}
		
		// When every entry was a duplicate, no sort, broadcast or database write happens.
		if (tempList.size() > 0){
			Collections.sort(dataList);
			// notify callLog change
			updateUI();
			
			new AsyncTask<Void, Void, Void>() {
					
				@Override
				protected Void doInBackground(Void... params) {
					for (CallLogData data : tempList) {
						database.insert(data);
					}
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * 删除通话记录
	 * @param datas
	 */
	public void deleteCallLog(ArrayList<CallLogData> datas){
		// Copies the argument so the background delete works on a snapshot of it. In-memory
		// removal uses equals, while the database delete uses each entry's id.
		final ArrayList<CallLogData> temp = new ArrayList<CallLogData>(datas);
		for (int i = 0; i < temp.size(); i ++){
			dataList.remove(temp.get(i));
		}
		
		new AsyncTask<Void, Void, Void>() {
				
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 0; i < temp.size(); i ++){
					database.delete(temp.get(i).getId());
				}
				return null;
			}
		}.execute();
			
		updateUI();
	}
	
	/**
	 * Scans the in-memory list, so it already counts entries whose database write has not yet
	 * finished.
	 */
	public int getUnReadCallCount(){
		int count = 0;
		for (CallLogData data : dataList){
			if (data.isRead() == false){
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * 标记所有的未接电话为已读
	 */
	public void markReadAll(){
		// Marks every entry, not only missed ones, in memory first; the matching database update
		// follows on a background task.
		for (CallLogData data : dataList){
			data.setRead();
		}
		
		new AsyncTask<Void, Void, Void>() {
				
			@Override
			protected Void doInBackground(Void... params) {
				database.markAllRead();
				return null;
			}
		}.execute();
		
		
		updateUI();
	}
	
	private void updateUI() {
		// A single broadcast id covers every kind of change, so listeners re-read the list through
		// getCount and get.
		BroadcastCenter.getInstance().send(BroadcastId.CallLogChange);
	}
}
