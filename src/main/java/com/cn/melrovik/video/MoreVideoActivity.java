/*
 * Shows the videos of the folder in a grid and starts CycleVideoActivity for them. onStart, the
 * refresh button and a "down_video" refresh all call startAsync, which runs getGridviewTask. In
 * the background that task asks the media scanner to walk SDCARD_PATH, waits two seconds, then
 * loads the static pathList and videoData through FetchVideo. onPostExecute picks a grid adapter
 * from the result. The refresh button also queues a TS_VIDEO_UPDATE task on MainService when on
 * Wi-Fi, and refresh(Object...) is the callback that closes its dialog and shows the outcome.
 */
package com.cn.melrovik.video;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.melrovik.BaseActivity;
import com.cn.melrovik.R;
import com.cn.melrovik.download.Task;
import com.cn.melrovik.download.TaskType;
import com.cn.melrovik.image.ImageAndText;
import com.cn.melrovik.service.MainService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MoreVideoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener
{

	private Button backButton;
	private GridView mGridView;
	private VideoData videoData;
	/**
	 * Written by the background task and read by the click handlers, which pass it to
	 * CycleVideoActivity.
	 */
	private static ArrayList<String> pathList ;
    private MediaScannerConnection mediaScanConn = null;
    private MusicSannerClient client = null;
    private File filePath = null;  
    private String fileType = null; 
    /**
     * Set after the first startAsync, so the loading dialog appears on the first load only.
     */
    private boolean first;
	/**
	 * pd tracks the update check and is dismissed in refresh; progressDialog tracks the first load
	 * and is dismissed in onPostExecute.
	 */
	private ProgressDialog pd;
	private TextView text_video,play_videotext;
	private Button refresh;
	private ImageButton play_btn;
	private ProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morevideo);
		mGridView = (GridView) findViewById(R.id.morevideoGrid);
		backButton = (Button) findViewById(R.id.backbt);
		refresh = (Button) findViewById(R.id.refresh);
		text_video = (TextView) findViewById(R.id.text_video);
		backButton.setOnClickListener(this);
		refresh.setOnClickListener(this);
		text_video.setTextSize(getTextSize());
		text_video.setOnClickListener(this);
		play_btn = (ImageButton) findViewById(R.id.play_btn);
		play_btn.setOnClickListener(this);
		// Sizes are fractions of the screen, e.g. on a 1080-pixel-wide screen play_btn is 1080/12
		// = 90 pixels wide.
		LinearLayout.LayoutParams parms_play = new LinearLayout.LayoutParams(dm.widthPixels/12, dm.heightPixels/21);
		play_btn.setLayoutParams(parms_play);
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(dm.widthPixels/14, dm.heightPixels/23);
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parms.setMargins(0,0,15,0);
		refresh.setLayoutParams(parms);
		
		RelativeLayout.LayoutParams parms_back = new RelativeLayout.LayoutParams(dm.widthPixels/17, dm.heightPixels/25);
		parms_back.addRule(RelativeLayout.CENTER_VERTICAL);
		parms_back.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		parms_back.setMargins(15,5,0,0);
		backButton.setLayoutParams(parms_back);
		
		play_videotext = (TextView) findViewById(R.id.play_video);
		play_videotext.setOnClickListener(this);
		play_videotext.setTextSize(getTextSize()-3);
	}

	public void startAsync()
	{
		if(!first)
		{
			progressDialog=new ProgressDialog(this);
			progressDialog.setMessage("加载数据,请稍后......");
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			first=true;
		}
		// Each call starts a new task, even when an earlier one is still running.
		new getGridviewTask().execute();
	}
	  private void upDate(){

		   // A new client and connection are made for each load; the client walks filePath once
		   // the connection is up.
		   client = new MusicSannerClient();
          //实例化服务连接
          //MediaScannerConnection也可实现配置好的MediaScannerConnectionClient接口的实例，
          //客户端将被notify当刚刚创建了到MediaScannerService的连接，可以安全地发起扫描请求。

          // The last load's connection is still up when its walk scanned nothing.
          if (mediaScanConn != null) {
              mediaScanConn.disconnect();
          }
          mediaScanConn = new MediaScannerConnection(MoreVideoActivity.this, client);
          scanfile(new File(SDCARD_PATH));

          this.sendBroadcast(
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + VIDEOPATH)));

	  }
	@Override
	protected void onStart()
	{
		super.onStart();
		startAsync();

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backbt:
			finish();
			overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			break;
		case R.id.text_video:
			finish();
			overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			break;
		case R.id.play_btn:
		case R.id.play_video:
			// With no loaded paths the play button does nothing.
			if (pathList == null || pathList.size() == 0) {
				break;
			}
			Intent i = new Intent(this, CycleVideoActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			Bundle bundle = new Bundle();
			// Playing from the toolbar always starts at the first path.
			bundle.putInt("Index",0);
			bundle.putStringArrayList("PATHS", pathList);
			i.putExtras(bundle);
			startActivity(i);	
			break;
		case R.id.refresh:
			startAsync();
			if (isConnectWifi()) {
				// An update task is queued only when MainService has no tasks pending; otherwise a
				// toast asks the user to retry later.
				int length = MainService.getTaskLength();
				if (length == 0) {
					Task task = new Task();
					task.setTaskID(TaskType.TS_VIDEO_UPDATE);
					MainService.newTask(task);
					pd = new ProgressDialog(this);
					pd.setIndeterminate(true);
					pd.setCancelable(true);
					pd.setMessage("检查更新中");
					pd.show();
				} else {
					Toast.makeText(getApplicationContext(), "后台正在更新，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(getApplicationContext(),
						"请先连接WIFI网络", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// position indexes pathList, which lines up with both adapters: one is built from
		// pathList, and the other from videoInfos, which FetchVideo keeps in the same order as
		// pathList.
		if (pathList.get(position).contains(".temp")) {
			Toast.makeText(getApplicationContext(),
					"这是一个临时文件！正在下载中！", Toast.LENGTH_SHORT)
					.show();

		} else {
			
			Intent i = new Intent(this, CycleVideoActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			Bundle bundle = new Bundle();
			bundle.putInt("Index", position);
			bundle.putStringArrayList("PATHS", pathList);
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the key-down of back closes the screen, with the same slide animation as the back
		// button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN)
		{
			finish();
			overridePendingTransition(R.anim.in_lefttoright,
					R.anim.out_lefttoright);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class getGridviewTask extends
			AsyncTask<URL, Integer, Integer>
	{

		@Override
		protected Integer doInBackground(URL... params)
		{
			
			    // upDate runs on the background thread; the scan requests are answered
			    // asynchronously, so the sleep gives them two seconds before MediaStore is
			    // queried.
			    upDate();

			
			try
			{
				long a=System.currentTimeMillis();
				System.out.println(a+"==============");
				Thread.sleep(2000);
				long b=System.currentTimeMillis();
				System.out.println((b-a)+"---------------");
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// The static fields are written here off the UI thread and read in onPostExecute on
			// the UI thread.
			videoData = FetchVideo.fetch(MoreVideoActivity.this);
			pathList = videoData.pathList;
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{

		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Example: a raw listing of 5 paths with 0 entries differs in size and gets the
			// path-based adapter; 4 entries with 4 paths match and take the entry-based branch;
			// anything else shows the no-video toast.
			if (pathList != null && pathList.size() > 0 && videoData.videoInfos != null && pathList.size() != videoData.videoInfos.size()) {
				List<ImageAndText> list = new ArrayList<ImageAndText>();
				for (int i = 0; i < pathList.size(); i++) {
					list.add(new ImageAndText(pathList.get(i)));
				}
				if (list != null && list.size() > 0) {
					mGridView.setAdapter(new VideoAndTextListAdapter(MoreVideoActivity.this, list,
							mGridView));
					mGridView.setOnItemClickListener(MoreVideoActivity.this);

				} 
			} else if(videoData.videoInfos != null && videoData.videoInfos.size() != 0) {
				if (videoData.videoInfos.size() != 0) {
					VideoAndTextListAdapter2 adapter = new VideoAndTextListAdapter2(
							MoreVideoActivity.this, mGridView, videoData.videoInfos);
					mGridView.setAdapter(adapter);
					mGridView.setOnItemClickListener(MoreVideoActivity.this);
				} 
			}else{
				Toast.makeText(getApplicationContext(), "您手机中没有相应的视频文件",
						Toast.LENGTH_LONG).show();
			}
			// The first-load dialog is closed whatever the result.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

		}

	}

	@Override
	public void refresh(Object... param)
	{
		// Any reply from the update task closes the update dialog first.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		
		// param[0] names the event: "down_video" reloads the list. "update_video" shows the message
		// in param[1], which must then be present.
		if ("down_video".equals(param[0].toString())) {
			startAsync();
		}else if ("update_video".equals(param[0].toString())) {
			// Either way param[1] is shown as a short toast.
			if (!"开始下载".equals(param[1])) {
				Toast.makeText(getApplicationContext(), (String)param[1], Toast.LENGTH_SHORT)
				.show();
			} else if("开始下载".equals(param[1])) {
				Toast.makeText(getApplicationContext(), (String)param[1], Toast.LENGTH_SHORT)
				.show();
			}
		}
	}
	
    /**
     * Records the directory to walk and connects; the walk runs once the connection is up, or at
     * once when it already is.
     */
    private void scanfile(File f){
        // filePath is the shared input of onMediaScannerConnected, so it must be set before the
        // walk runs.
        this.filePath = f;
        if (mediaScanConn.isConnected()) {
            client.onMediaScannerConnected();
        } else {
            mediaScanConn.connect();
        }
    }
      /**
       * Walks the recorded directory when the scanner connects, and closes the connection when a
       * scan completes.
       */
      class MusicSannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

          @Override
          public void onMediaScannerConnected() {
                Log.e("---------", "media service connected");
              // Subdirectories go back through scanfile, which replaces filePath and walks them
              // before the loop goes on. A null fileType lets the scanner infer the type from the
              // file extension.
              if(filePath != null){
                  if(filePath.isDirectory()){
                      File[] files = filePath.listFiles();
                      if(files != null){
                          for (int i = 0; i < files.length; i++) {
                              if (files[i].isDirectory()) {
                                  scanfile(files[i]);
                              } else {
                                  // Each file is handed to the connection and also broadcast as a
                                  // single-file scan request.
                                  mediaScanConn.scanFile(files[i].getAbsolutePath(),fileType);
                                  sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(files[i])));
                              }
                          }
                      }
                  }
              }
              // Cleared after each walk, so a later call with no directory recorded does nothing.
              filePath = null;
              fileType = null;
          }

          @Override
          public void onScanCompleted(String path, Uri uri) {
                // A completed scan closes the connection; upDate disconnects any connection left
                // open before it opens a new one.
                mediaScanConn.disconnect();
              
          }

      }
}
