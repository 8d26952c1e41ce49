/*
 * Main screen of the app. On creation it starts a media scan of SDCARD_PATH, logs a statistics
 * event the first time each day the device is online, and builds the layout, sizing buttons from
 * the screen width in dm. On Wi-Fi, a worker thread checks for an app update, stores the result in
 * the "apk" preferences, and posts to a UI-thread Handler that shows the update dialog. onStart
 * rescans and loads a video thumbnail through getGridviewTask, and setDrawable shows the first
 * local image. The scan code shares filePath and fileType between scanfile and MusicSannerClient's
 * callback, so filePath must be set before connect() is called.
 */
package com.cn.melrovik;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.melrovik.common.Max;
import com.cn.melrovik.download.DownLoadEntity;
import com.cn.melrovik.download.NetTool;
import com.cn.melrovik.download.UpdateDownLoad;
import com.cn.melrovik.image.MoreImageActivity;
import com.cn.melrovik.image.MyImgActivity;
import com.cn.melrovik.service.MainService;
import com.cn.melrovik.service.PowerKeyService;
import com.cn.melrovik.tool.Tools;
import com.cn.melrovik.tool.Xml4Map;
import com.cn.melrovik.video.CycleVideoActivity;
import com.cn.melrovik.video.FetchVideo;
import com.cn.melrovik.video.MoreVideoActivity;
import com.cn.melrovik.video.VideoCommFunction;
import com.cn.melrovik.video.VideoData;
import com.zaltavia.statistics.ZaltaViaAgent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout linear_image;
	private LinearLayout linear_video;
	
	private ImageButton set_btn;
	private ImageView imageview01;
	
	public BroadcastReceiver receiver; //广播
	private LinearLayout player;
	private LinearLayout playimg;
	private LinearLayout playermore;
	private LinearLayout playimgmore;
	
	
	private TextView text01;
	private TextView text_video;
	private TextView text_image;
	private TextView text02;
	private TextView text03;
	private TextView text04;
	private TextView text05;
	
	private ImageButton video_play;
	private ImageButton look_more_video;
	private ImageButton image_play;
	private ImageButton look_more_image;
	
	private ImageView video_Img;
	private ImageView image_linear;
	private Max max;
	
	
	/**
	 * Each setDrawable call appends the bitmap it decoded, so the list grows by one per successful
	 * call.
	 */
	private List<Bitmap> lisBmp = new ArrayList<Bitmap>();
	private Bitmap bp=null;
	/**
	 * Static and written by getGridviewTask on a background thread, then read by onClick. Until
	 * the task finishes it can be empty, and tapping the video area then only shows the "no video"
	 * toast.
	 */
	private static ArrayList<String> pathList = new ArrayList<String>();
	private VideoData videoData;
	
	/**
	 * Image paths from Tools.getimagelistName, replaced on every setDrawable call and passed whole
	 * to MyImgActivity.
	 */
	private ArrayList<String> arraylist = new ArrayList<String>();
	
	private SharedPreferences preference_apk;
	private SharedPreferences preference_wifi_time;
	
	private MediaScannerConnection mediaScanConn = null;
	
	private MusicSannerClient client = null;
	
	/**
	 * Directory that the next onMediaScannerConnected pass walks. scanfile sets it and the
	 * callback clears it to null after the pass.
	 */
	private File filePath  = null;
	
	/**
	 * Passed as the MIME type to scanFile. Only null is ever assigned here, so the scanner works
	 * the type out from the file extension.
	 */
	private String fileType = null;
	
	/**
	 * Filled by the update-check thread and read by the dialog. The handler message is sent only
	 * after every field has been copied in, so the dialog never sees an empty entity.
	 */
	private DownLoadEntity entity;
		
	private Tools tools;
	
	 @Override  
	 public void onCreate(Bundle savedInstanceState) {  
		 super.onCreate(savedInstanceState);  
	 	 
		 // The client must exist before the connection that reports to it is built.
		 client = new MusicSannerClient();	
		 mediaScanConn = new MediaScannerConnection(MainActivity.this, client);
		 
		 scanfile(new File(SDCARD_PATH));
		 
		 if(Tools.isConnected()){
				Map<String, Object> map = new HashMap<String, Object>();
				preference_wifi_time = getSharedPreferences("WIFI_TIME", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = preference_wifi_time.edit();
				
				// A null value means no connection time has been recorded yet, so the event is
				// sent at once.
				String ordtime = preference_wifi_time.getString("WIFI_TIME", null);
				if(ordtime == null){
					map.put(Tools.getTime(),Tools.getTime());
					sendTimetoService("WIFI_time", "每天首次连网时间", map);
					editor.putString("WIFI_TIME", Tools.getTime());
					editor.commit();
				}else{
						try {
							Date olddate = Tools.getTime4Date(ordtime);
							// %tj formats the day of the year as three digits, so day 33 becomes
							// "033" and parses to 33. Only these day numbers are compared.
							int oldt = Integer.valueOf(String.format("%tj", olddate));
							int newt = Integer.valueOf(String.format("%tj", new Date()));
							if(oldt != newt){
								map.put(Tools.getTime(),Tools.getTime());
								sendTimetoService("WIFI_time", "每天首次连网时间", map);
								editor.putString("WIFI_TIME", Tools.getTime());
								editor.commit();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}			
				}
			}
		 
		 
		// Created on the UI thread, so messages posted from the update thread run here, where a
		// dialog can be shown. what 0 shows the update prompt; what 1 does nothing.
		final Handler mHandler = new Handler() {  
             @Override  
             public void handleMessage(Message msg) {
                 switch( msg.what ) {  
 	                 case 0 :
 	                	 	// The later setMessage call with entity.getApks_des() replaces this
 	                	 	// text, so the dialog shows the server's description.
 	                	 	new AlertDialog.Builder(MainActivity.this).setMessage("检测到新版本")
							.setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UpdateDownLoad update = new  UpdateDownLoad(entity,MainActivity.this);
									update.download();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setTitle("应用更新")
							  .setMessage(entity.getApks_des())
							.create().show();	
 	                	
                 	break;  
 	                 case 1 :
                    	break;  
                 }  
             }
         }; 
         
         setContentView(R.layout.main);
         
 		Intent intent = new Intent(this.getApplicationContext(), PowerKeyService.class);
 		// PowerKeyService is started only when Tools reports it is not already running.
 		if(!Tools.isPowerKeyServiceWorked()){
 			startService(intent);
 		}
         
         max = new Max();
         
         
         linear_image = (LinearLayout) findViewById(R.id.linear_image);
         linear_video = (LinearLayout) findViewById(R.id.linear_video);
         
         image_linear = (ImageView) findViewById(R.id.image_linear);
         video_Img = (ImageView) findViewById(R.id.video_Img);
         player = (LinearLayout) findViewById(R.id.player);
         playimg = (LinearLayout) findViewById(R.id.playimg);
         playermore = (LinearLayout) findViewById(R.id.playermore);
         playimgmore = (LinearLayout) findViewById(R.id.playimgmore);
         
         set_btn = (ImageButton) findViewById(R.id.setting);
         
         
         linear_image.setOnClickListener(this);
         linear_video.setOnClickListener(this);
         player.setOnClickListener(this);
         playimg.setOnClickListener(this);
         playermore.setOnClickListener(this);
         playimgmore.setOnClickListener(this);
         set_btn.setOnClickListener(this);
         
         imageview01 = (ImageView) findViewById(R.id.imageview01);
         
         // Integer division of the screen width, so a 1080 px wide screen gives 1080/11 = 98 px.
         max.setWidthfor(imageview01, dm.widthPixels/11);
         
         // The settings button is 1/11 of the screen width by 1/19 of the height (1080×1920 gives
         // 98×101 px). It is centred vertically against the right edge with a 10 px right margin.
         RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
	    		 dm.widthPixels/11, dm.heightPixels/19);
	     parms.addRule(RelativeLayout.CENTER_VERTICAL);
	     parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	     parms.setMargins(0, 0, 10, 0);
	     
	     set_btn.setLayoutParams(parms);
		
         
         text01 = (TextView) findViewById(R.id.text01);
         text_video = (TextView) findViewById(R.id.text_video);
         text_image = (TextView) findViewById(R.id.text_image);
         text02 = (TextView) findViewById(R.id.text02);
         text03 = (TextView) findViewById(R.id.text03);
         text04 = (TextView) findViewById(R.id.text04);
         text05 = (TextView) findViewById(R.id.text05);
 
         
         text01.setTextSize(getTextSize());
         text_video.setTextSize(getTextSize());
         text_image.setTextSize(getTextSize());
         text02.setTextSize(getTextSize());
         text03.setTextSize(getTextSize());
         text04.setTextSize(getTextSize());
         text05.setTextSize(getTextSize());
                  
		 
		 //更多视频 图片
		 video_play = (ImageButton) findViewById(R.id.video_play);
		 look_more_video = (ImageButton) findViewById(R.id.look_more_video);
		 image_play = (ImageButton) findViewById(R.id.image_play);
		 look_more_image = (ImageButton) findViewById(R.id.look_more_image);
         
		 // Each of the four buttons gets 1/15 of the width, for example 1080/15 = 72 px.
		 max.setWidthfor(video_play, dm.widthPixels/15);
		 max.setWidthfor(look_more_video, dm.widthPixels/15);
		 max.setWidthfor(image_play, dm.widthPixels/15);
		 max.setWidthfor(look_more_image, dm.widthPixels/15);		
         
		 
		 if(isConnectWifi()){			
			new Thread(new Runnable() {	
				public void run() {
					NetTool netTool = new NetTool(getApplicationContext());
					new Timer();
					Xml4Map mapXml = new Xml4Map();
					// Requests with argument 4, the same value recorded below as the entity's
					// command. A null stream falls through to the apk_code "1" fallback.
					InputStream in =netTool.getMap(4);
					if(in!=null){
						HashMap<String, Object> hashMap = mapXml.readXML(in,"utf-8");
						Log.i("tag", hashMap.toString());
						if(getSuccess(hashMap)){
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, String>>  arraylist = (ArrayList<HashMap<String, String>>)hashMap.get("list");
							// An empty or missing list means no update, so only apk_code "1" is
							// stored and no dialog appears.
							if(arraylist == null || arraylist.size() == 0){
								setSharePreference_apk();
								return;
							}
							// Only the first record is used. Each known APKS_ key is copied into
							// its entity field and any other key is ignored.
							HashMap<String, String> map = arraylist.get(0);
							Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
							entity = new DownLoadEntity();
							while(iter.hasNext()){
								Map.Entry<String, String> entry = iter.next();
								String key = entry.getKey();
								String val = entry.getValue();
								entity.setCommand("4");
								if(key.equals("APKS_FLAG")){
									entity.setFlag(val);
								}else if(key.equals("APKS_ID")){
									entity.setId(val);
								}else if(key.equals("APKS_NAME")){
									entity.setName(val);
								}else if(key.equals("APKS_URL")){
									entity.setUrl(val);
								}else if(key.equals("APKS_DES")){
									entity.setApks_des(val);
								}else if(key.equals("APKS_CODE")){
									entity.setApks_code(val);
								}					
							}
							
							// MODE_MULTI_PROCESS lets other processes of the app, such as the
							// services started here, read these values.
							preference_apk = getSharedPreferences("apk", MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = preference_apk.edit();
							editor.putString("url", entity.getUrl());
							editor.putString("fileName", entity.getName());
							editor.putString("apks_des", entity.getApks_des());
							editor.putString("flag", entity.getFlag());
							editor.putString("id", entity.getId());
							editor.putString("apk_code", entity.getApks_code());
							editor.commit();
							// what 0 makes mHandler show the update dialog on the UI thread.
							Message msg = new Message();
							 msg.what = 0;
							 mHandler.sendMessage(msg);
							Log.i("tag", entity.toString());
						}else{
							setSharePreference_apk();
						}
					}else{
						setSharePreference_apk();
					}
				}
			}).start();
		 }	
		 // Runs on the UI thread, so the image decode happens before onCreate returns.
		 setDrawable();
		 
		 tools = new Tools();
		 
		 if(isConnectWifi()){
			 // MainService is started only on Wi-Fi and only when Tools reports it is not running.
			 if(!Tools.isMainServiceWorked()){
				 Intent service = new Intent(MainActivity.this,MainService.class);
				 startService(service);
			 }
		 }
		 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible. The scan started by upDate runs
		// asynchronously, so the task may still read media data from before the scan.
		upDate();
		getGridviewTask todost = new getGridviewTask();
    	todost.execute();
	 }
	 
	/**
	 * Decodes the first image path in two passes, first only its size and then a downscaled
	 * bitmap, and sets it as the background of image_linear. An empty or null path list leaves the
	 * view unchanged.
	 */
	private void setDrawable(){	
		Tools tools = new Tools();
		arraylist = tools.getimagelistName();
		 
		if(arraylist == null || arraylist.size()==0){
			return;
		 }else{
			 BitmapFactory. Options opts = new  BitmapFactory. Options();
			 // With this flag decodeFile fills only the outWidth and outHeight fields and
			 // allocates no pixels.
			 opts.inJustDecodeBounds = true;
			 BitmapFactory.decodeFile(arraylist.get(0), opts);
			 // Max.computeSampleSize gets -1 and 128*1024 (131072). The decoder shrinks each side
			 // by its result, so a factor of 4 gives a quarter of the width and height.
			 opts.inSampleSize = new Max().computeSampleSize(opts, -1, 128*1024);
			 opts.inJustDecodeBounds = false;
		    try {
		            bp =BitmapFactory.decodeFile(arraylist.get(0), opts);
				lisBmp.add(bp);
				Drawable drawable = new BitmapDrawable(bp);
				image_linear.setBackgroundDrawable(drawable);
		    } catch (OutOfMemoryError e) {
			     image_linear.setBackgroundResource(R.drawable.u18);
		    }
		 }
	}
 
	/**
	 * Loads video data off the UI thread, picks one thumbnail bitmap and sets it as the video_Img
	 * background on completion.
	 */
	private class getGridviewTask extends AsyncTask<URL, Integer, Bitmap>{
  	
		@Override
		protected Bitmap doInBackground(URL... params) {
			Bitmap bitmap = null;
			// Also replaces the static pathList that onClick reads.
			videoData = FetchVideo.fetch(MainActivity.this);
        	pathList = videoData.pathList;
			// When the path count differs from the info count, a thumbnail is made for every path
			// without ".temp" and the last one is kept. For [a.mp4, b.temp, c.mp4] that is c.mp4.
			// Otherwise the first info without ".temp" is turned into a thumbnail by its id.
			if(pathList !=null && pathList.size()>0 && videoData.videoInfos !=null &&pathList.size()!= videoData.videoInfos.size()){
				for(int i=0;i<pathList.size();i++){
					String path=pathList.get(i);
					if(!path.contains(".temp")){
						bitmap = Tools.createVideoThumbnail(path);
			    	}
				}
		    }else if(videoData.videoInfos != null && videoData.videoInfos.size()!=0&& videoData.videoInfos.size() != 0){
		    	for(int i=0;i<videoData.videoInfos.size();i++){
		    		if(!videoData.videoInfos.get(i).getFilePath().contains(".temp")){
		    			bitmap =VideoCommFunction.thumbnail(videoData.videoInfos.get(i).id,getApplicationContext());
			    		break;
			    	}	    				
				}			    	
			}
			return bitmap;			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		@Override
 		protected void onPostExecute(Bitmap result) {
			// A null result, such as when no video is found, leaves the previous background in
			// place.
			if(result != null){
				Drawable drawable = new BitmapDrawable(result);
				video_Img.setBackgroundDrawable(drawable);
			}
		}
		
	 }
	

	@Override
	public void onClick(View v){
				switch (v.getId()) {
			case R.id.setting:
				startActivity(new Intent(getApplicationContext(),
						SetActivity.class));
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.player:
			case R.id.linear_video:
				// A list holding only one ".temp" entry counts as nothing to play. Any other
				// non-empty list is passed whole, ".temp" entries included, to CycleVideoActivity,
				// starting at index 0.
				if (pathList != null && pathList.size() > 0) {
					if (pathList.size() == 1 && pathList.get(0).contains(".temp")) {
						return;
					} else {
						Intent i = new Intent(MainActivity.this,CycleVideoActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						Bundle bundle = new Bundle();
						bundle.putStringArrayList("PATHS", pathList);
						bundle.putInt("Index", 0);
						i.putExtras(bundle);
						startActivity(i);
					}
				} else {
					Toast.makeText(getApplicationContext(), "设备中没有要播放的视频", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.playermore:
				Intent i = new Intent(MainActivity.this, MoreVideoActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.linear_image:
			case R.id.playimg:
				// Uses the list from the last setDrawable call, so images added since then appear
				// only after a "down_image" refresh.
				if (arraylist != null && arraylist.size() != 0) {
					Intent intent = new Intent();
					intent.putExtra("index", 0);
					intent.putStringArrayListExtra("listName", arraylist);
					intent.setClass(MainActivity.this, MyImgActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else {					
					Toast.makeText(MainActivity.this, "设备中没有要显示的图片", Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			case R.id.playimgmore:
				Intent img = new Intent(MainActivity.this,MoreImageActivity.class);
				startActivity(img);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
					default:
						break;	
				}
	}
	
	
	
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. 0 makes the first
	 * press always show the toast.
	 */
	private long exitTime = 0l;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDo = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two back presses less than 2000 ms apart exit. A press at 10000 ms shows the toast;
			// one at 11500 ms (gap 1500) finishes, but one at 12500 ms (gap 2500) shows the toast
			// again and resets the time.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// The back key is always reported as handled, so the base class never also acts on it.
			isDo = true;
			
		} else {
			isDo = super.onKeyDown(keyCode, event);
		}
		return isDo;
	}
	
	/**
	 * True only when the "value" entry equals the success text. A missing entry gives null, which
	 * does not match.
	 */
	private boolean getSuccess(HashMap<String, Object>hashMap) {
		String value = (String) hashMap.get("value");
		if("请求成功".equals(value))
		return true;
		return false;
	}
		
	/**
	 * apk_code "1" is the stored fallback when no usable update record comes back.
	 */
	private void setSharePreference_apk() {
		preference_apk = getSharedPreferences("apk", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preference_apk.edit();
		editor.putString("apk_code", "1");
		editor.commit();			
	}

	@Override
	public void refresh(Object... param) {
		// param must hold at least one element, and toString() is called on param[0]. For
		// "down_video" the scan is restarted and the thumbnail task starts about 3000 ms later,
		// with the calling thread blocked meanwhile.
		if ("down_video".equals(param[0].toString())) {
			upDate();
			try {
				long l=System.currentTimeMillis();
				System.out.println(l+"==============");
				Thread.sleep(3*1000);
				System.out.println((System.currentTimeMillis()-l)+"---------------");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getGridviewTask todost = new getGridviewTask();
	    	todost.execute();
		}		
		// "down_image" only redecodes the first image. Any other tag does nothing.
		if ((param[0].toString() != null) && "down_image".equals(param[0].toString())) {
			setDrawable();
		}
	}
	
	
	/**
	 * 上报统计事件
	 */
	
	private void sendTimetoService(String id, String lable,
			Map<String, Object> map) {
		// Forwards the event id, label and time map to the statistics agent.
		ZaltaViaAgent.onEvent(getApplicationContext(), id, lable, map);
	}
	
	//=================视频路径扫描=====================
	 class MusicSannerClient implements MediaScannerConnection.MediaScannerConnectionClient{
		 
	        /**
	         * Walks only the direct children of filePath. Subdirectories go back through scanfile,
	         * which points filePath at them and connects again, and each file is handed to the
	         * scanner with fileType.
	         */
	        public void onMediaScannerConnected(){
	            Log.e("---------", "media service connected");
	            
	            if(filePath != null && filePath.isDirectory()){
	                File[] files = filePath.listFiles();
	                if(files != null){
	                    for(int i=0; i<files.length; i++){
	                        
	                    	if(files[i].isDirectory()){
	                    		
	                    		scanfile(files[i]);
	                    	}else{
	                            mediaScanConn.scanFile(files[i].getAbsolutePath(), fileType);
	                            Intent intent= new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	                            sendBroadcast(intent, files[i].getAbsolutePath());
	                        }
	                    }
	                }
	            }
	            
	            // Cleared after the pass so a later connection scans only what the next scanfile
	            // call sets.
	            filePath = null;
	            fileType = null;
	        }

	        public void onScanCompleted(String path, Uri uri){
	            // Each finished file disconnects whatever connection the field holds at that
	            // moment, which may be a newer one created by upDate.
	            mediaScanConn.disconnect();
	        }
	    }


 private void scanfile(File f){
        // Must be assigned before connect(), because the connected callback reads it.
        filePath = f;
        mediaScanConn.connect();
    }

	private void upDate() {
		    client = new MusicSannerClient();	
			mediaScanConn = new MediaScannerConnection(MainActivity.this, client);
			
			scanfile(new File(SDCARD_PATH));
			
			 Intent intent= new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			 intent.setData(Uri.parse("file://" + VIDEOPATH));
		     sendBroadcast(intent);
	}

	
}
