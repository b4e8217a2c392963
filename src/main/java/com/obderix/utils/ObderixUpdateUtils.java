/*
 * Checks a server for a newer version of an installed package, offers it to the user, downloads
 * the APK to external storage, checks its MD5 digest and starts the installer. checkToUpdate
 * starts a background thread that fetches a JSON version list and posts the text to myHandler. The
 * handler parses the first entry into fields and compares its verCode with the installed
 * versionCode. If the server's version is newer, showUpdateDialog asks the user, or insists when
 * updatemode is 1. Accepting creates pBar and calls downAppFile, whose thread streams the file and
 * posts progress back to the handler; when the digest matches, it calls haveDownLoad to offer or
 * start installation. The instance fields are shared by these threads and the handler, and they
 * are filled in that order.
 */
package com.obderix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ObderixUpdateUtils 
{
   public static final String TAG="ObderixUpdateUtils";  
   /**
    * Both timeouts are in milliseconds. The second, longer one is used only for the reconnect
    * after getting the input stream fails.
    */
   public static final int CONNECTIONTIMEOUT = 1000; 
   public static final int RETRYCONNECTIONTIMEOUT = 2000; 
   
   private String pkName = ""; 
   private Context ctx = null; 
   /**
    * Stays 0 until a version list is parsed. A parse failure sets it to -1, and since
    * getCurVerCode returns -1 at worst, -1 > -1 is false and no dialog appears.
    */
   private int newVerCode = 0; 
   private String newVerName = ""; 
   private ProgressDialog pBar = null; 
   private String downPath = ""; 
   private String apkName = ""; 
   private String apkVerJson=""; 
   private Handler mHandler=null; 
   private String changeLog="";
   /**
    * Expected hex digest from the JSON. It is trimmed and compared with the computed digest
    * ignoring case.
    */
   private String md5sum=""; //md5校验字段
   /**
    * 1 means a forced update: no cancel button, and the install starts without asking.
    */
   private int updateMode=0; 
   private String appdownurl=""; 
   /**
    * Bytes written in the current download; reset to 0 at the start of each transfer.
    */
   private long writeSize=0; 
   /**
    * Set to 1 to turn on the verbose log lines; at 0 they are skipped.
    */
   private int DEBUG = 0;  
   private static final int REFRESHPBAR = 1;
   private static final int VERSIONJSON = 0;
  
   public ObderixUpdateUtils(Context context,String packageName,String url,String filename,String json)
   {
	   this.pkName = packageName;
       this.ctx = context;
       this.downPath = url;
       this.apkName = filename; 
       this.apkVerJson = json;
       // A Handler built with no arguments binds to the Looper of the constructing thread. The
       // object must therefore be built on a thread that has a Looper, such as the main thread,
       // for the dialogs to work.
       this.mHandler = new myHandler();
   }
   
   /**
    * Receives the two message kinds from the worker threads and runs them on the handler's thread:
    * parsing the version list and moving the progress bar.
    */
   class myHandler extends Handler
   { 
		 public myHandler()
		 { 
		 } 
		 public void handleMessage(Message msg) 
		 { 
			super.handleMessage(msg); 
			switch(msg.what) 
	        { 
	            case VERSIONJSON:
	            { 
	            	try
	            	{
	                    // The body must be a JSON array of objects, and only the first element is
	                    // used. Each value is read with getString and then parsed, so verCode and
	                    // updatemode must hold integers.
	                    JSONArray jsonObjs = new JSONArray((String) msg.obj);
	                    if (jsonObjs.length()>0)
	                    {
	                    	JSONObject jsonObj = jsonObjs.getJSONObject(0); 
	                    	try 
	                    	{ 
	                    		newVerCode = Integer.parseInt(jsonObj.getString("verCode")); 
	                    		newVerName = jsonObj.getString("verName"); 
	                    		changeLog = jsonObj.getString("changeLog");
	                    		md5sum = jsonObj.getString("md5sum");
	                    		updateMode = Integer.parseInt(jsonObj.getString("updatemode"));
	                    		appdownurl = jsonObj.getString("url");
	                    	}
	                    	catch (Exception e) 
	                    	{ 
	                    		// Any missing key or non-numeric value lands here. Fields set
	                    		// before the failure keep their new values, but newVerCode -1
	                    		// stops the update offer.
	                    		Log.e(TAG, e.getMessage()); 
	                    		newVerCode = -1; 
	                    		newVerName = ""; 
	                    	} 
	                    }
	            	} 
	            	catch (Exception e) 
	            	{
	            		// Reached when the text is not a JSON array. newVerCode keeps whatever
	            		// value it had before.
	            		Log.e(TAG, e.getMessage());
	            	}
	            	
	            	int curCode = getCurVerCode(); 
	            	
	            	// Example: installed versionCode 5 and server verCode "6" give 6 > 5, so the
	            	// dialog is shown; "5" shows nothing.
	            	if (newVerCode > curCode)
	            	{
	                   showUpdateDialog();
	            	}  
	            	break; 
	            } 
    	        case REFRESHPBAR:
    	        {
    	        	// Reads the value that the download thread put under the "percent" key.
    	        	int newprogress=msg.getData().getInt("percent");
    				pBar.setProgress(newprogress); 
    			    break; 
    		    } 
    		    default: 
    		    break; 
    	    } 
    		  
	     } 
	 } 
   
   /**
    * Returns at once. When there is no network it only logs; otherwise all the work happens on the
    * thread started by getUpdataVerJSON.
    */
   public void checkToUpdate() 
   throws PackageManager.NameNotFoundException
   { 
       if (isNetworkAvailable()==false) 
       { 
       		Log.e(TAG, "network is not available!"); 
       }    	   
	   else
	   { 
		   getUpdataVerJSON(this.downPath);
	   } 
   }
   
   /**
    * Returns -1 when the package lookup fails, for example when pkName is not installed.
    */
   private int getCurVerCode() 
   { 
	   int curVerCode = -1; 
	   try 
	   { 
		   curVerCode = ctx.getPackageManager().getPackageInfo(pkName, 0).versionCode; 
	   }    	   
	   catch (Exception e) 
	   { 
	       Log.e(TAG, e.getMessage()); 
	   } 
	   return curVerCode; 
   } 
   private  String getCurVerName() 
   { 
	   String VerName=""; 
	   try 
	   { 
		   VerName = ctx.getPackageManager().getPackageInfo(pkName, 0).versionName; 
	   }    	   
	   catch (Exception e) 
	   { 
		   Log.e(TAG, e.getMessage()); 
	   } 
	   return VerName; 
   } 
   /**
    * Counts as online only when there is an active network that reports itself available. Any
    * exception counts as offline.
    */
   private boolean isNetworkAvailable() 
   { 
	   try 
	   { 
		   ConnectivityManager connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		   NetworkInfo netWorkInfo = connectivity.getActiveNetworkInfo();
		   if(netWorkInfo!=null && netWorkInfo.isAvailable())
		   { 
			   return true; 
		   } 
		   else 
		   { 
			   return false; 
		   } 
	   }    	   
	   catch (Exception e) 
	   { 
		   e.printStackTrace(); 
		   return false; 
	   } 
   }   
   /**
    * pBar must already exist, which the update dialog's button ensures before calling here. The
    * worker thread connects with a 1000 ms timeout and retries once on failure. It then opens the
    * stream, with one more reconnect at 2000 ms if that fails. Any failure that remains cancels
    * pBar and ends the thread.
    */
   protected void downAppFile(final String url)
   { 
       pBar.show();
       if (DEBUG==1) 
       Log.i(TAG,"downAppFile url="+url); 
       new Thread()
       { 
           public void run()
           { 
           	URLConnection conn = null;
                   int len=0; 
                   boolean retry=false;
                   try 
                   { 
    	               conn = new URL(url).openConnection();
    	               conn.setConnectTimeout(CONNECTIONTIMEOUT);
    	               conn.setDoInput(true);
    	               conn.connect();    	          
        	           // getContentLength returns -1 when the server sends no length; the progress
        	           // formula handles that case.
        	           len = conn.getContentLength();    	          
                   } 
                   catch (Exception e) 
                   { 
                       Log.i(TAG,"catch err "); 
                       e.printStackTrace(); 
                       try
                       { 
                           Log.i(TAG,"retry Connection -----down_file-----"); 
                           conn = new URL(url).openConnection();
    		               conn.setConnectTimeout(CONNECTIONTIMEOUT);
    		               conn.setDoInput(true);
    		               conn.connect();    	          
            	           len = conn.getContentLength(); 
                       } 
                       catch (Exception ex) 
                       { 
                           Log.i(TAG,"catch retry connect error  -----down_file-----"); 
                           ex.printStackTrace(); 
                           // Both connection attempts failed, so the download is abandoned without
                           // touching the file.
                           pBar.cancel();
                           return;
                       }    	              
                   } 
                   
                   InputStream is = null;
                   try 
                   { 
                       is = conn.getInputStream();
                   }
                   catch (Exception e) 
                   { 
                       Log.i(TAG,"catch get inputstream error -----down_file-----"); 
                       e.printStackTrace();
                       Log.e(TAG, "error: " + e.getMessage(), e);
                       if (retry)
                       {
                    	   try
    	                   { 
    	                       //之前第一次连接时要关闭打开的connection
    	                       is.close();
    	                   }
    	                   catch (Exception e1) 
    	                   { 
    	                       Log.e("tag", "error: " + e1.getMessage(), e1);
    	                       e1.printStackTrace();
    	                   }    	                   
                       }
                       try 
                       { 
                       	// 重试网络连接，并延长超时
                           conn = new URL(url).openConnection();
	                       conn.setConnectTimeout(RETRYCONNECTIONTIMEOUT);
	                       conn.setDoInput(true);
	                       conn.connect();    	          
    	                   // This replaces conn and len, so the progress percentage uses the
    	                   // length reported by the new connection.
    	                   len = conn.getContentLength();
                           is = conn.getInputStream();
                       } 
                       catch (Exception e1) 
                       { 
                           Log.i(TAG,"catch get inputstream error -----down_file-----"); 
                           e1.printStackTrace();
                           Log.e(TAG, "error: " + e1.getMessage(), e1);
                           pBar.cancel();
                           return;   
                       } 
                   }
                   
                   // Saved at the root of external storage under apkName. An existing file with
                   // that name is overwritten, and installNewApk later opens the same path.
                   File file=new File(Environment.getExternalStorageDirectory(),apkName);
                   // both streams are closed however the download ends
                   try (InputStream download = is; FileOutputStream fos = new FileOutputStream(file))
                   {
                   	// The digest is updated with each chunk as it is written, so the file never
                   	// has to be read a second time.
                   	MessageDigest digest = MessageDigest.getInstance("MD5");
                   	
                   	byte[] buf = new byte[1024];
                       int ch = -1;
                       int percent=-1;
                       int newprogress=0;
                
                       writeSize=0;
                       // Stops when read returns -1 at end of stream, or 0.
                       while ((ch = is.read(buf)) > 0)
                       { 
                           fos.write(buf, 0, ch); //write to sdcard
                           digest.update(buf, 0, ch);
                           writeSize+=ch;
                           // writeSize is a long, so writeSize*100 does not overflow. Example: len
                           // 200000 and writeSize 51200 give 5120000/200000 = 25. An unknown
                           // length (-1) keeps the value at 0, so no progress messages are sent.
                           newprogress=len>0?(int)(writeSize*100/len):0;   

                           // A message goes out only when the whole percent changes and is above
                           // 1, so at most about 99 messages are posted, whatever the file size.
                           if ((newprogress>1)&&(percent!=newprogress))
                           {
                        	   Message msg = mHandler.obtainMessage();
        				       msg.what=REFRESHPBAR;
        				       Bundle b = new Bundle();
        				       b.putInt("percent", newprogress);
        				       percent=newprogress;
        				       msg.setData(b);
        				       mHandler.sendMessage(msg);
        		               Log.i(TAG,"ch ="+ch+" writeSize="+writeSize+" percent="+newprogress); 
                           }
                       } 
                       is.close();
                       fos.close();
                       // toHexString gives lowercase hex, and the comparison below ignores case,
                       // so an uppercase md5sum still matches.
                       String fileMd5 = toHexString(digest.digest());
                       // On a missing or different digest the file is deleted, so haveDownLoad is
                       // reached only for a file that matches md5sum.
                       if (md5sum == null || !md5sum.trim().equalsIgnoreCase(fileMd5))
                       {
                           Log.e(TAG, "md5 mismatch, expected=" + md5sum + " actual=" + fileMd5);
                           file.delete();
                           pBar.cancel();
                           return;
                       }
                       // 转到hander机制中操作
                       haveDownLoad();
                   }
                   catch(ClientProtocolException e)
                   {
                       e.printStackTrace();
                   }
                   catch(IOException e)
                   {
                      // Covers failures while creating the output file, reading or writing; the
                      // progress dialog is dismissed.
                      e.printStackTrace();
                      pBar.cancel();
                   } 
                   catch(NoSuchAlgorithmException e)
                   {
                      e.printStackTrace();
                   } 
           } 
       }.start();
   } 
   
   /**
    * Same request as getUpdataVerJSON, but when the "<html>" marker appears again it drops the
    * response without calling itself. The version check is therefore tried at most twice.
    */
   protected void getUpdataVerJSONRetry(final String url)
   { 
       final StringBuilder newVerJSON = new StringBuilder();
       new Thread()
       { 
           public void run()
           { 
               int have=0; 
               HttpClient client = new DefaultHttpClient();
               HttpGet get = new HttpGet(url);
               try
               {
                   HttpResponse response = client.execute(get);
                   if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                   {
                       HttpEntity entity = response.getEntity();
                       long length = entity.getContentLength();
                       if (DEBUG==1) 
                       Log.d(TAG,"length: " + length); 
                       if (DEBUG==1) 
                       Log.isLoggable("DownTag", (int)length); 
                       if (entity!=null) 
                       {
                           // The body is decoded as GBK, read in 8192-character buffers.
                           BufferedReader reader=new BufferedReader(new InputStreamReader(entity.getContent(),"GBK"),8192); 
                           String line=null; 
                           while ((line=reader.readLine())!=null) 
                           { 
                               newVerJSON.append(line+"\n"); 
                               // The whole text gathered so far is searched after each line, so
                               // the marker is found even if it appears late. Once it is found,
                               // reading stops and nothing is posted.
                               if (newVerJSON.toString().indexOf("<html>")==-1) 
                               { 
                        	       //未发现重定向语句，不需要重连
                        	       if (DEBUG==1) 
                               	   Log.v(TAG,"newVerjSON"+newVerJSON.toString()); 
                               } 
                               else 
                               { 
                        	   	   
                            	   if (DEBUG==1) 
                                	   Log.v(TAG,"newVerjSON"+newVerJSON.toString()); 
                                   have=1; 
                                   break;    	                    		   
                               } 
                           } 
                           
                           reader.close();  
                       } 
                       // Posts only a body that never contained the marker; parsing happens later
                       // on the handler's thread.
                       if (have==0) 
                       { 
                    	   Message msg = mHandler.obtainMessage();
                    	   msg.what=VERSIONJSON;
                           msg.obj=newVerJSON.toString(); 
                           mHandler.sendMessage(msg); 
                       }    	               
                   } 
                   else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
                   { 
                   		  Log.e(TAG,"update packaget not found!!!"); 
                   } 
               } 
               catch (ClientProtocolException e) 
               { 
                   e.printStackTrace(); 
               } 
               catch (IOException e) 
               { 
                   e.printStackTrace(); 
               }    	          
           } 
       }.start();
   } 
   
   /**
    * Sends a GET to the version list URL. On 200 it reads the body line by line as GBK, adding a
    * newline after each line. A body containing "<html>" is treated as a page instead of JSON and
    * is handed to getUpdataVerJSONRetry. A 404 is logged, and other statuses are ignored.
    */
   protected void getUpdataVerJSON(final String url)
   { 
       final StringBuilder newVerJSON = new StringBuilder();
       new Thread()
       { 
           public void run()
           { 
        	   int have=0; 
               HttpClient client = new DefaultHttpClient();
               HttpGet get = new HttpGet(url);
               try
               {
                   HttpResponse response = client.execute(get);
                   if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                   {
                       HttpEntity entity = response.getEntity();
                       long length = entity.getContentLength();
                       if (DEBUG==1) 
                       Log.d(TAG,"length: " + length); 
                       if (DEBUG==1) 
                       Log.isLoggable("DownTag", (int)length); 
                       if (entity!=null) 
                       {
                           BufferedReader reader=new BufferedReader(new InputStreamReader(entity.getContent(),"GBK"),8192); 
                           String line=null; 
                           while ((line=reader.readLine())!=null) 
                           { 
                               newVerJSON.append(line+"\n"); 
                               if (newVerJSON.toString().indexOf("<html>")==-1) 
                               { 
                        	       //未发现重定向语句，不需要重连
                        	       if (DEBUG==1) 
                               	   Log.v(TAG,"newVerjSON"+newVerJSON.toString()); 
                               } 
                               else 
                               { 
                        	   	   
                            	   if (DEBUG==1) 
                                	   Log.v(TAG,"newVerjSON"+newVerJSON.toString());                                  
                            	   have=1; 
                                   break;    	                    		   
                               } 
                           }
                           reader.close();    
                       } 
                       // Sending a message rather than parsing here keeps field updates and
                       // dialogs on the handler's thread.
                       if (have==0) 
                       { 
                    	   Message msg = mHandler.obtainMessage();
                    	   msg.what=VERSIONJSON;
                           msg.obj=newVerJSON.toString(); 
                           mHandler.sendMessage(msg); 
                       }
                       else
                       {
                    	   //未获取json内容，需调用retry方法强制重连
                    	   getUpdataVerJSONRetry(url);                         	   
                       } 
                   } 
                   else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
                   { 
                   		  Log.e(TAG,"update packaget not found!!!"); 
                   } 
               } 
               catch (ClientProtocolException e) 
               { 
                   e.printStackTrace(); 
               } 
               catch (IOException e) 
               { 
                   e.printStackTrace(); 
               }    	          
           } 
       }.start();
   } 
   
   
   /**
    * Called from the download thread, so the work is posted to mHandler and the dialog is built on
    * the handler's thread.
    */
   protected void haveDownLoad()
   { 
       mHandler.post(new Runnable()
       { 
           public void run()
           { 
        	   pBar.cancel();
               // 强制更新时直接安装
               if (updateMode == 1)
               {
            	   installNewApk();
               }
               else
               {
            	   Dialog installDialog = new AlertDialog.Builder(ctx).setTitle("下载完成").setMessage("是否安装新的应用")
            	   .setPositiveButton("确定", new DialogInterface.OnClickListener()
            	   { 
            		   public void onClick(DialogInterface dialog, int i)
            		   { 
            			   //touch send install message 
            			   installNewApk(); 
            			   ((Activity) ctx).finish();
            		   } 
            	   }).setNegativeButton("取消", new DialogInterface.OnClickListener()
            	   { 
            		   public void onClick(DialogInterface dialog, int i)
            		   {
            		   } 
            	   }).create();  //create popup box 
            	   installDialog.show(); 
               }
           } 
       });
   } 
   
   /**
    * Opens the downloaded file with the package-archive MIME type so the system installer handles
    * it. FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
    */
   protected void installNewApk()
   { 
	  Intent i = new Intent(Intent.ACTION_VIEW);
	  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  i.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), apkName)),
	              "application/vnd.android.package-archive");
	  ctx.startActivity(i);
   } 
   
   /**
    * Writes two lowercase hex digits per byte, so a 16-byte MD5 gives 32 characters. b & 0xff
    * stops a negative byte from sign-extending: byte -1 becomes "ff", not "ffffffff".
    */
   private static String toHexString(byte[] bytes)
   {
       StringBuilder sb = new StringBuilder(bytes.length * 2);
       for (byte b : bytes)
       {
           sb.append(String.format("%02x", b & 0xff));
       }
       return sb.toString();
   }
   
   /**
    * Both branches build the same text from the installed version name, the new version name and
    * changeLog. Forced mode adds a notice that the update is required and offers only the update
    * button. Optional mode offers update or not now. Either update button creates pBar and only
    * then calls downAppFile, which depends on it.
    */
   private void showUpdateDialog()
   { 
       if (this.updateMode == 1)
       {
           StringBuffer sb = new StringBuffer();
           sb.append("当前版本:");
           sb.append(getCurVerName());
           sb.append("\n");
           sb.append("发现新版本:");
           sb.append(newVerName);
           sb.append("\n");
           sb.append(changeLog);
           sb.append("\n");
           sb.append("该版本做了重大更改，必须进行强制更新才能使用");
           sb.append("\n");
           
           Dialog dialog = new AlertDialog.Builder(ctx).setTitle("软件更新").setMessage(sb.toString())
           .setPositiveButton("更新", new DialogInterface.OnClickListener()
           {   
        	   public void onClick(DialogInterface dialog, int i)
        	   {  
                   pBar = new ProgressDialog(ctx); 
                   pBar.setTitle("正在下载"); 
                   pBar.setMessage("请稍后..."); 
                   pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
                   pBar.setProgress(100); 
                   downAppFile(appdownurl);  
        	   } 
           }).create(); 
           
           // Not cancelable, so the back key and touches outside cannot dismiss it; the update
           // button is the only way out.
           dialog.setCancelable(false);             
           dialog.show(); 
       }
       else
       {
           StringBuffer sb = new StringBuffer();
           sb.append("当前版本:");
           sb.append(getCurVerName());
           sb.append("\n");
           sb.append("发现新版本:");
           sb.append(newVerName);
           sb.append("\n");
           sb.append(changeLog);
           sb.append("\n");
           sb.append("是否更新");
           Dialog dialog = new AlertDialog.Builder(ctx).setTitle("软件更新").setMessage(sb.toString())
           .setPositiveButton("更新", new DialogInterface.OnClickListener()
           {   
        	   public void onClick(DialogInterface dialog, int i)
        	   {  
                   // pBar is created fresh on each accept, so each download's progress messages go
                   // to the newest dialog.
                   pBar = new ProgressDialog(ctx); 
                   pBar.setTitle("正在下载"); 
                   pBar.setMessage("请稍后..."); 
                   pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
                   pBar.setProgress(100); 
                   downAppFile(appdownurl);  
        	   } 
           })
           .setNegativeButton("暂不更新", new DialogInterface.OnClickListener()
           { 
        	   public void onClick(DialogInterface dialog, int i)
        	   {
        	   } 
           }).create(); // create popup box  
           // Choosing not now just closes the dialog; no state changes, and a later checkToUpdate
           // offers the update again.
           dialog.show();
       }
   }
   
}
