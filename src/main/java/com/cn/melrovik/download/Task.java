package com.cn.melrovik.download;

import java.util.HashMap;

/**
 * A job for MainService's queue; taskID is one of TaskType's numbers.
 */
public class Task {
	public int taskID;
	private HashMap<String, Object> taskParam;

	public Task() {
	}

	public Task(int taskID, HashMap<String, Object> taskParam) {
		this.taskID = taskID;
		this.taskParam = taskParam;
	}

	public void setTaskID(int taskID) {
		this.taskID = taskID;
	}

	public HashMap<String, Object> getTaskParam() {
		return taskParam;
	}

	public void setTaskParam(HashMap<String, Object> taskParam) {
		this.taskParam = taskParam;
	}
}
