/*
 * Runs a background download queue for a retail demo. A timer adds refresh tasks to the shared
 * static list allTask, and a worker thread started in onCreate takes the head task once a second
 * and runs it through doTask. doTask then posts a message carrying the task ID to hand. On the
 * main thread, the handler turns a refreshed image or video catalogue into one download task per
 * entry and sends status strings to whichever registered BaseActivity screens are open. Results
 * pass between the two threads through list_image, list_video, isimgDown and isvideoDown.
 */
package com.cn.melrovik.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.cn.melrovik.BaseActivity;
import com.cn.melrovik.download.AsyncTasker;
import com.cn.melrovik.download.DownLoad;
import com.cn.melrovik.download.DownLoadEntity;
import com.cn.melrovik.download.Task;
import com.cn.melrovik.download.TaskType;
import com.cn.melrovik.tool.GetFileMD5;
import com.cn.melrovik.tool.Tools;
import com.zaltavia.statistics.ZaltaViaAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainService extends Service implements Runnable {
	/**
	 * Set true in onCreate and false in onDestroy.
	 */
	public static boolean serviceState = false;//服务是否启动
	/**
	 * Task queue shared by the timer, the handler and the worker thread. The worker always reads
	 * index 0, so tasks run in insertion order. Copy-on-write lets adds and removes come from
	 * different threads without explicit locking.
	 */
	public static CopyOnWriteArrayList<Task> allTask = new CopyOnWriteArrayList<Task>();//所有任务容器
	/**
	 * Screens searched by getActivityByName and finished by alertExit.
	 */
	public static ArrayList<BaseActivity> allActivity = new ArrayList<BaseActivity>();//所有窗口容器
	public boolean isrun;
	/**
	 * Catalogue entries from the last image refresh. doTask replaces them on the worker thread and
	 * the handler reads them; the handler treats a null list as a network timeout.
	 */
	public ArrayList<Object> list_image = new ArrayList<Object>();
	public ArrayList<Object> list_video = new ArrayList<Object>();
	/**
	 * Result of the latest download. It is written on the worker thread before the message is sent
	 * and read by the handler; a failed MD5 check sets it back to false.
	 */
	boolean isvideoDown;
	boolean isimgDown;
	public DownLoad download;
	private SharedPreferences share_preference ;
	public static String SDCARD_PATH;
	public static String VIDEOPATH;
	public static String IMGPATH ;
	//消息句柄
	public Handler hand = new Handler() {
		// Each message's what is a TaskType ID set by doTask, so every branch runs just after the
		// matching task finished on the worker thread.
		public void handleMessage(Message mess) {
			super.handleMessage(mess);
			switch (mess.what) {
			case TaskType.TS_IMG_UPDATE://图片目录
				// While MyImgActivity or CycleVideoActivity is open, a finished catalogue refresh
				// is ignored: no downloads are queued and no screen is told.
				if(getActivityByName("MyImgActivity")==null&&getActivityByName("CycleVideoActivity")==null){//判断是否执行任务
				if (list_image != null && list_image.size() != 0) {//有更新
					if(getActivityByName("MoreImageActivity")!=null)
					getActivityByName("MoreImageActivity").refresh("内容开始下载");//更新UI
					// Queues one TS_IMG_DOWN task per entry, each carrying its DownLoadEntity
					// under "list_image". With three new images, three tasks are appended behind
					// whatever is already queued.
					for (int i = 0; i < list_image.size(); i++) {
						Task task = new Task();
						task.setTaskID(TaskType.TS_IMG_DOWN);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("list_image", list_image.get(i));
						task.setTaskParam(map);//加入task 开始下载图片
						MainService.newTask(task);
					}
				} else if (list_image != null && list_image.size() == 0) {//无更新
					if(getActivityByName("MoreImageActivity")!=null)
					getActivityByName("MoreImageActivity").refresh("暂无更新");//更新UI
					if(getActivityByName("SetActivity")!=null)
					getActivityByName("SetActivity").refresh("图片暂无更新");//更新UI
				} else {
					if(getActivityByName("MoreImageActivity")!=null)
					getActivityByName("MoreImageActivity").refresh("网络连接超时,请重试");
					if(getActivityByName("SetActivity")!=null)
					getActivityByName("SetActivity").refresh("网络连接超时,请重试");
				}
			  }	  
			  break;	
			case TaskType.TS_IMG_DOWN://图片下载
				// Only a download that passed its MD5 check reaches the screens; a failed one also
				// sends this message but shows nothing.
				if(isimgDown){
					if(getActivityByName("MyImgActivity")==null&&getActivityByName("CycleVideoActivity")==null){//判断是否执行任务
					if(getActivityByName("MoreImageActivity")!=null)
						getActivityByName("MoreImageActivity").refresh("down_image");//更新UI
						if(getActivityByName("SetActivity")!=null)
						getActivityByName("SetActivity").refresh("down_image");//更新UI
						if(getActivityByName("MainActivity")!=null)
						getActivityByName("MainActivity").refresh("down_image");
						
					}
				}
				break;
			case TaskType.TS_VIDEO_UPDATE://视频目录
				if(getActivityByName("MyImgActivity")==null&&getActivityByName("CycleVideoActivity")==null){//判断是否执行任务
				if (list_video != null && list_video.size() != 0) {//有更新
					if(getActivityByName("MoreVideoActivity")!=null)
					getActivityByName("MoreVideoActivity").refresh("update_video","内容开始下载");//更新UI
					for (int i = 0; i < list_video.size(); i++) {
						Task task = new Task();
						task.setTaskID(TaskType.TS_VIDEO_DOWN);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("list_video", list_video.get(i));
						task.setTaskParam(map);//加入task 开始下载视频
						MainService.newTask(task);
					}
				} else if (list_video != null && list_video.size() == 0) {//无更新
					if(getActivityByName("MoreVideoActivity")!=null)
					getActivityByName("MoreVideoActivity").refresh("update_video","暂无更新");//更新UI
					if(getActivityByName("SetActivity")!=null)
					getActivityByName("SetActivity").refresh("视频暂无更新");//更新UI
				} else {
					if(getActivityByName("MoreVideoActivity")!=null)
					getActivityByName("MoreVideoActivity").refresh("update_video","网络连接超时,请重试");
					if(getActivityByName("SetActivity")!=null)
					getActivityByName("SetActivity").refresh("网络连接超时,请重试");
				}	
				}
				 break;
			case TaskType.TS_VIDEO_DOWN://视频下载
				// Asks the media scanner about the demo folder after every video task, whether it
				// succeeded or not.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://"+SDCARD_PATH)));
				if(isvideoDown){
					if(getActivityByName("MyImgActivity")==null&&getActivityByName("CycleVideoActivity")==null){//判断是否执行任务
					if(getActivityByName("MoreVideoActivity")!=null)
					getActivityByName("MoreVideoActivity").refresh("down_video");//更新UI
					if(getActivityByName("MainActivity")!=null)
					getActivityByName("MainActivity").refresh("down_video");
					if(getActivityByName("SetActivity")!=null)
					getActivityByName("SetActivity").refresh("down_video");//更新UI
					}
					
					// Cleared after reporting, so the next video message shows nothing unless its
					// own download succeeds.
					MainService.this.isvideoDown = false;
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 添加任务
	 * 
	 * @param ts
	 */
	public static void newTask(Task ts) {
		// Appends without locking. The worker picks the task up on a later one-second pass, once
		// all earlier tasks are gone.
		allTask.add(ts);
	}

	/**
	 * 得到当前任务数
	 */
	public static int getTaskLength() {
		return allTask.size();
	}

	/**
	 * 根据名字得到窗口
	 * 
	 * @param activity
	 */
	public static BaseActivity getActivityByName(String activity) {
		BaseActivity wa = null;
		for (BaseActivity w : allActivity) {
			// Matches a substring of the fully qualified class name and returns the first
			// registered screen that contains the text, or null if none does. "MainActivity"
			// matches com.x.MainActivity and any other class whose name contains it.
			if (w.getClass().getName().indexOf(activity) >= 0) {
				wa = w;
				break;
			}
		}
		return wa;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    @Override
	public void onCreate() {
		super.onCreate();
		// The worker thread and the timer both start before the storage paths below are set.
		MainService.serviceState = true;
		this.isrun = true;
		Thread t = new Thread(this);
		t.start();
		doTimer();
		ZaltaViaAgent.onResume(this);
		// Uses a 零售演示 folder on external storage when it is mounted; otherwise it uses the parent
		// of the cache directory, the app's private data directory.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			SDCARD_PATH =Environment.getExternalStorageDirectory().getPath()+"/零售演示";
		}else{
			SDCARD_PATH = getCacheDir().getParent()+"/零售演示";
		}
		VIDEOPATH = SDCARD_PATH + File.separator + "视频";
		File videofile = new File(VIDEOPATH);
		if (!videofile.exists()) {
			videofile.mkdirs();
		}
		IMGPATH = SDCARD_PATH + File.separator + "图片";
		File imgfile = new File(IMGPATH);
		if (!imgfile.exists()) {
			imgfile.mkdirs();
		}
	}
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// Stops the worker loop and timer, then immediately asks the system to start a fresh
		// instance. Stopping this service, as alertExit does, is therefore followed by a restart
		// request.
		super.onDestroy();
		this.isrun = false;
		mTimer.cancel();
		MainService.serviceState = false;  
		startService(new Intent(getApplicationContext(), MainService.class));
		ZaltaViaAgent.onPause(this);
	}
	 @Override  
	 public void onStart(Intent intent, int startId) {  
	        super.onStart(intent, startId);     
	 }
	public void run() {
		// Polls once a second. If a task is queued, the head task runs while the worker holds the
		// allTask monitor; the sleep happens outside it.
		while (this.isrun) {
			synchronized (MainService.allTask) {
				if (MainService.allTask.size() > 0) {
					try {
						Task ts = MainService.allTask.get(0);// 取出一个任务
						// doTask removes the task itself. If it throws before doing so, the task
						// stays at index 0 and is tried again a second later.
						this.doTask(ts);// 执行任务
					} catch (Exception e) {
						Log.e("error", "" + e);
					}
				}
			}
			try {
				Thread.sleep(1000);				
			} catch (Exception e) {
			}
		}
	}
    /**
     * 方法名：	doTask()
     * 功能说明：执行任务
     * @param 		ts 任务
     * @exception 	Exception 
     */
	public void doTask(Task ts) throws Exception {
		// Collects the timing and count values reported with the download event through
		// sendTimetoService.
		HashMap<String, Object> map = new HashMap<String, Object>();
		Message mess = this.hand.obtainMessage();
		// The handler switches on this ID, so the message it receives matches the task just run.
		mess.what = ts.taskID;
		switch (ts.taskID) {
			case TaskType.TS_IMG_UPDATE://获取图片目录
				AsyncTasker imageTasker = new AsyncTasker(this.getApplicationContext());
				// The argument selects what AsyncTasker fetches: 2 here for images, 1 for videos,
				// 3 for the time update and 4 for the APK update.
				list_image = imageTasker.function(2);
				MainService.allTask.remove(ts);// 下载完成后移除任务 
			    break;  
			case TaskType.TS_IMG_DOWN://下载图片
				long begin_down_img = Tools.getCurrentTimeMillis();
				map.put("begin_down_img", Tools.getTime());
				this.download = new DownLoad(this.getApplicationContext(),null);
				// DownLoad gets no activity for images, while video downloads pass
				// MoreVideoActivity if it is open.
				isimgDown = this.download.xiazai((DownLoadEntity)(ts.getTaskParam().get("list_image")));				
				map.put("end_down_img", Tools.getTime());
				map.put("down_len_img", Tools.getCurrentTimeMillis() - begin_down_img);
				if (isimgDown) {
					map.put("count_img", 1);
				} else {
					map.put("count_img", 0);
				}
				if (isimgDown) {
					try {
						HashMap hashmap = ts.getTaskParam();
						DownLoadEntity downLoadEntity = (DownLoadEntity)hashmap.get("list_image");
						String ImgfileName = downLoadEntity.getName();
						String[] imgarr = downLoadEntity.getUrl().split("/");
						File imgFile = new File(IMGPATH + File.separator+ imgarr[7]);
						String serImgMD5 = downLoadEntity.getMD5();
						// Compared with the server's MD5 without regard to letter case.
						String ImgMD5 = GetFileMD5.md5sum(IMGPATH + File.separator+ imgarr[7]);
						System.out.println(ImgfileName+":"+ImgMD5);
						// On an MD5 mismatch the file is deleted and the task dropped unreported;
						// the next sync lists the image again.
						if(!ImgMD5.toLowerCase().equals(serImgMD5.toLowerCase())){
							imgFile.delete();
							isimgDown = false;
							MainService.allTask.remove(ts);
						}else{
							sendTimetoService("DownImg_" + ((DownLoadEntity)(ts.getTaskParam().get("list_image"))).getName(),"图片"+((DownLoadEntity)(ts.getTaskParam().get("list_image"))).getName()+"下载", map);
							MainService.allTask.remove(ts);// 下载完成后移除任务  
						}
					} catch (Exception e) {						
						MainService.allTask.remove(ts);
						e.printStackTrace();						
					}
				} else {					
					MainService.allTask.remove(ts);
				}
				break;
			case TaskType.TS_VIDEO_UPDATE://获取视频目录
				AsyncTasker videoTasker = new AsyncTasker(this.getApplicationContext());
				list_video = videoTasker.function(1);
				MainService.allTask.remove(ts);// 下载完成后移除任务 
				break;
			case TaskType.TS_VIDEO_DOWN://下载视频
				long begin_down_video = Tools.getCurrentTimeMillis();
				// Unlike the image branch, start and end are stored as millisecond numbers rather
				// than formatted times.
				map.put("begin_down_video", begin_down_video);
				BaseActivity activity = MainService.getActivityByName("MoreVideoActivity");
				this.download = new DownLoad(this.getApplicationContext(),activity);
				isvideoDown = this.download.xiazai((DownLoadEntity)(ts.getTaskParam().get("list_video")));
				map.put("end_down_video",Tools.getCurrentTimeMillis());				
				map.put("down_len_video", Tools.getCurrentTimeMillis() - begin_down_video);				
				if (isvideoDown) {
					map.put("count_video", 1);
				} else {
					map.put("count_video", 0);
				}
				if (isvideoDown) {
					try {
						HashMap hashmap = ts.getTaskParam();
						DownLoadEntity downLoadEntity = (DownLoadEntity)hashmap.get("list_video");
						String VideofileName = downLoadEntity.getName();
						String[] videoarr = downLoadEntity.getUrl().split("/");
						File videoFile = new File(VIDEOPATH + File.separator+ videoarr[7]);
						String serVideoMD5 = downLoadEntity.getMD5();
						String VideoMD5 = GetFileMD5.md5sum(VIDEOPATH + File.separator+ videoarr[7]);
						System.out.println(VideofileName+":"+VideoMD5);
						if(!VideoMD5.toLowerCase().equals(serVideoMD5.toLowerCase())){
							videoFile.delete();
							isvideoDown = false;
							MainService.allTask.remove(ts);
						}else{
							sendTimetoService("Downvideo_" + ((DownLoadEntity)(ts.getTaskParam().get("list_video"))).getName(),"视频"+((DownLoadEntity)(ts.getTaskParam().get("list_video"))).getName()+"下载", map);
							MainService.allTask.remove(ts);// 下载完成后移除任务  
						}
					} catch (Exception e) {						
						MainService.allTask.remove(ts);
						e.printStackTrace();						
					}
				} else {
					
					MainService.allTask.remove(ts);// 下载完成后移除任务 
				}
				break;
				
				
			// The fetch result is not kept, and the handler has no branch for this ID or
			// TS_APK_UPDATE.
			case TaskType.TS_TIME_UPDATE:
				AsyncTasker timeTasker = new AsyncTasker(this.getApplicationContext());
				timeTasker.function(3);
				MainService.allTask.remove(ts);
				break;
			case TaskType.TS_APK_UPDATE:
				AsyncTasker updateTasker = new AsyncTasker(this.getApplicationContext());
				updateTasker.function(4);
				MainService.allTask.remove(ts);
				break;
		}
		// Sent for every task, including one that failed its MD5 check.
		this.hand.sendMessage(mess);
	}

	// 清空所有任务
		public static void clearAllTask() {
			// An already empty list is left untouched.
			if ((MainService.allTask == null) || (MainService.allTask.size() == 0))
				return;
			else {
				MainService.allTask.clear();
			}
		}

	//***************************退出程序***********************************
	public static void alertExit(final Context con) {
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle("退出提示");
		ab.setMessage("是否要真的退出程序");
		// Confirming stops the service and finishes every registered screen.
		ab.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent it = new Intent(con, MainService.class);   
                con.stopService(it);  
				for (BaseActivity wa : MainService.allActivity) {
					wa.finish();
				}
			}
		});
		ab.setNegativeButton("取消", null);
		ab.create().show();
	}
	//********************************** 连接不上网络 ********************************** 	
	public static void alertNetError(final Context con) {
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle("网络检测失败");
		ab.setMessage("对不起，网络检测失败，请设置网络或退出程序");
		ab.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				con.startActivity(it);
			}
		});
		ab.setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Kills the whole process, including the worker and timer threads.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		
		ab.create().show();
	}
	//设置自动获取数据时间
	private int time = 4;
	private Timer mTimer;
	private void doTimer() {
		this.share_preference = this.getSharedPreferences("time", Context.MODE_MULTI_PROCESS);
		this.time = this.share_preference.getInt("time", 4);
		mTimer = new Timer();
		// Runs at once and then every time hours. The period is computed in int milliseconds, so 4
		// gives 14,400,000 ms; any value above 596 overflows to a negative period, which
		// Timer.schedule rejects.
		mTimer.schedule(new TimerTask() {
			public void run() {
				// Queues the four tasks only when Tools.isConnected() reports a connection. The
				// worker then runs them in order: time, APK, images, videos.
				if(Tools.isConnected()){
					try {
						MainService.newTask(new Task(TaskType.TS_TIME_UPDATE, null));
						MainService.newTask(new Task(TaskType.TS_APK_UPDATE, null));
						MainService.newTask(new Task(TaskType.TS_IMG_UPDATE, null));
						MainService.newTask(new Task(TaskType.TS_VIDEO_UPDATE, null));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 0, 1000 * 60 * 60 * time);
	}
	private void sendTimetoService(String id, String lable, Map<String, Object> map){
		// Reports the event id, label and timing map to the ZaltaViaAgent statistics agent.
		ZaltaViaAgent.onEvent(this.getApplicationContext(), id, lable, map);
	}
}
