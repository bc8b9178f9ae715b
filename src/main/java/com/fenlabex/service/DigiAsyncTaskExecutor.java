/*
 * Runs DigiAsyncTask jobs, each on its own new thread, and caps how many run at once; extra tasks
 * wait in insertion order. execute skips a task that is already waiting or running, calls
 * onPreExecute on the caller's thread, then either starts the task or parks it. When a worker
 * finishes doInBackground, it puts the task on mFinishTaskQueue and posts message 0 to
 * mFinishHandler. The handler calls onPostExecute, drops the task from the running set and
 * promotes one waiting task. Worker threads touch only the blocking queue; the two sets are
 * touched only by execute and the handler.
 */
package com.fenlabex.service;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.LinkedBlockingQueue;

public class DigiAsyncTaskExecutor {
    
    public static class DigiAsyncTaskSet extends LinkedHashSet<DigiAsyncTask> {

        public static final long serialVersionUID = 0;
        
    }
    
    /**
     * Compared against the running set's size. If it is zero or negative, no task ever starts and
     * every task stays in the wait set.
     */
    int mMaxRuningTaskNum = 5;
    DigiAsyncTaskSet mWaitTaskSet = new DigiAsyncTaskSet();
    DigiAsyncTaskSet mRuningTaskSet = new DigiAsyncTaskSet();
    public LinkedBlockingQueue<DigiAsyncTask> mFinishTaskQueue = new LinkedBlockingQueue<DigiAsyncTask>();
    
    public DigiAsyncTaskExecutor(int maxRuningTaskNum) {
        mMaxRuningTaskNum = maxRuningTaskNum;
    }
    
    public void execute(DigiAsyncTask task) {
        if (mWaitTaskSet.contains(task) || mRuningTaskSet.contains(task)) {
            return;
        }
        
        task.onPreExecute();
        addTask(task);
    }
    
    private void addTask(DigiAsyncTask task) {
        if (mRuningTaskSet.size() < mMaxRuningTaskNum) {
            Thread thread = new Thread(new TaskRunable(task));
            thread.start();
            mRuningTaskSet.add(task);
        } else {
            mWaitTaskSet.add(task);
        }
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the executor, so
     * onPostExecute runs there.
     */
    Handler mFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DigiAsyncTaskSet finishTasks = new DigiAsyncTaskSet();
            // One message can cover several finished tasks, because workers only post when no
            // message is pending. The LinkedHashSet keeps finish order and collapses duplicates.
            mFinishTaskQueue.drainTo(finishTasks);
            for (DigiAsyncTask finishTask : finishTasks) {
                finishTask.onPostExecute(null);
                mRuningTaskSet.remove(finishTask);
                
				// Promotes the oldest waiting task for each finished one, so the running count
				// refills up to the limit.
				if (!mWaitTaskSet.isEmpty()) {
					DigiAsyncTask task = null;
					Iterator<DigiAsyncTask> iter = mWaitTaskSet.iterator();
					if (iter.hasNext()) {
						task = iter.next();
						mWaitTaskSet.remove(task);
						addTask(task);
					}
				}
            }
        }
    };
    
    class TaskRunable implements Runnable {

        DigiAsyncTask mTask;
        
        public TaskRunable(DigiAsyncTask task) {
            mTask = task;
        }
        
        @Override
        public void run() {
            mTask.doInBackground(null);
            mFinishTaskQueue.add(mTask);
            // A pending message will also drain this task, so a second one is not posted.
            if (!mFinishHandler.hasMessages(0)) {
                mFinishHandler.sendEmptyMessage(0);
            }
        }
        
    }
    
}
