/*
 * Android service that both receives and sends files, reporting every step as a broadcast intent.
 * Binding starts a FileServer on port 6602 that stores into a "Sender" folder on external storage.
 * Each incoming connection reaches ReceiverCallback, which polls the FileReceiver on its own
 * thread. Sending is driven through SenderBinder: each batch runs on a SendThread, which calls the
 * recursive sendFiles and polls one FileSender at a time every 700 ms. The flags and byte counters
 * are shared by all these threads without synchronization, and binder stays null until onBind has
 * run once.
 */
package sia.filetransfer.sharefile.control;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.wifi.FileReceiver;
import sia.filetransfer.sharefile.wifi.FileSender;
import sia.filetransfer.sharefile.wifi.FileServer;

public class TransferService extends Service{

	private Context context;
	/**
	 * Set true when a send or receive thread starts, and cleared when a file finishes or a send is
	 * stopped.
	 */
	private boolean transferring;
	/**
	 * Set by stopAllSending and cleared at the start of every SendThread, so a new batch also
	 * clears a stop requested for an older one.
	 */
	private boolean stopRequested=false;
	private Binder binder;
	private FileServer server;
	private File senderDir;
	/**
	 * Running byte total across the sub-files of one expanded folder. lastSent holds the current
	 * sender's last reported count, which is subtracted before the new count is added so a file is
	 * not counted twice. Example: totalSent 1000, lastSent 300, and the sender now reports 500,
	 * giving 1000-300+500=1200.
	 */
	private long totalSent=0;
	/**
	 * Receive-side counterparts of totalSent and lastSent, used only in folder mode and updated
	 * the same way.
	 */
	private long totalReceived=0;
	private long lastSent=0;
	private long lastReceived=0;
	private ReceiverCallback receiverCallback;
	/**
	 * Runs on every onBind, so each bind creates a new binder, server and callback. CHANGE_NAME is
	 * broadcast only after the server has started.
	 */
	private void startServer()
	{

		transferring=false;
		binder= new SenderBinder();
		senderDir= new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Sender");
		server=FileServer.newServer(6602, senderDir.getAbsolutePath(),getHostName());
		receiverCallback= new ReceiverCallback();
		server.setListener(receiverCallback);
		server.start();
		Intent inte = new Intent();
		inte.setAction("CHANGE_NAME");
		sendBroadcast(inte);
		
	}
	/**
	 * Defaults to model and release joined by a dash, so model "X" with release "12" gives "X-12".
	 * A "host_name" value in the "properties" preferences overrides it, and any exception keeps
	 * the default.
	 */
	private String getHostName()
	{
		String name=Build.MODEL+"-"+Build.VERSION.RELEASE;
		try
		{
		SharedPreferences prefs=getApplicationContext().getSharedPreferences("properties", 0);
		name=prefs.getString("host_name", name);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return name;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		startServer();
		return binder;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		context=this;
	
	}


	@Override
	public void onDestroy() {

		try
		{
		// If onBind never ran, server is null, and the resulting exception is only printed.
		server.closeServer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	

	
	public class SenderBinder extends Binder
	{
		public void reset()
		{
			
		}
		public void startSending(String host,int port,ArrayList<AppEntry> filePaths,int index,int serverOffset,ArrayList<AppEntry> sendFileInfos,String protocolVersion)
		{
			// The batch is sent on a new thread, so this returns at once. MainActivity.sendOffset
			// grows by the batch size before any file is sent.
			Logger.debug("TAG", "######Server OffSet=>"+serverOffset);
			SendThread sendTh= new SendThread(host, port, filePaths, index, serverOffset,sendFileInfos,protocolVersion);
			sendTh.start();
			MainActivity.sendOffset+=filePaths.size();
		}
		
		public void stopAllSending()
		{
			// Only sets the flag. A running send notices it at its next check, up to 700 ms later.
			Logger.debug("TAG", "<<<<<<<<< Stop All Send Called <<<<<");
			stopRequested=true;
		}
		
		public void sendFiles(Intent intent,ArrayList<AppEntry> filePaths,String host,int port,int index,int serverOffset,FileSender sender,boolean changeTotal,String changeMd5,ArrayList<AppEntry> sendFileInfos, long folderSize,String protocolVersion)
		{
			// changeTotal is true only inside an expanded folder. There, progress comes from
			// totalSent over folderSize and the md5 extra is fixed to changeMd5; otherwise both
			// come from the sender and from sendFileInfos at i+serverOffset. Files are sent one
			// after another, each sender polled until it completes or a stop is requested.
			sendFiles:
				for(int i=0;i<filePaths.size();i++)
				{
					// Log for Sending count
					Logger.debug("####==>Sender Thread is Runnable Size==>"+i);
					
					AppEntry entry=filePaths.get(i);
					final File file = new File(entry.getPackageName());
					// A missing path is skipped, but its position i is still used, so later
					// entries keep their offsets into sendFileInfos.
					if(!file.exists())continue;
					// Directories are expanded only when the protocol version parses above 2 and the entry is
					// flagged system; a non-numeric version throws out of the method here, outside
					// the try.
					if(file.isDirectory() && Integer.parseInt(protocolVersion)>2 && filePaths.get(i).system)
					{
						
						ArrayList<AppEntry> p= new ArrayList<AppEntry>();
						
						// The collected sub-files are sent by a recursive call with reset totals,
						// and that call ends before the next entry here.
						AppUtils.collectFiles(file, p,filePaths.get(i).getPath(),filePaths.get(i).getIcon());
						lastSent=0;
						totalSent=0;
						// The entry's installTime is passed as the folder's byte total, and its
						// md5 key is taken from sendFileInfos at i+serverOffset.
						sendFiles(intent, p, host, port, index, serverOffset, sender,true,sendFileInfos.get(i+serverOffset).getPath(),sendFileInfos,filePaths.get(i).installTime,protocolVersion);
						
						continue sendFiles;
					}
					
					// After a stop, every remaining entry reaches this check and is skipped, and
					// the leftover sender is cancelled again each time.
					if(stopRequested)
					{
						Logger.info("STOP ALL FILE SENDING");
						if(sender!=null){
							sender.cancel();
						}
						continue sendFiles;
					}
					try
					{
						// type 4 entries are installed apps, sent as .apk
						if(entry.getIndex()==4)
						{
							
							String name=entry.getIcon()+".apk";
							String path=entry.getPath();
							String appName=entry.getLabel();
							sender = new FileSender(host,port,file,i,index+i,name,path,appName,folderSize,protocolVersion);
						}
						else
						{
							// The tag marks the file's position in a batch of two or more. With
							// three files, i=0 gets "first", i=1 null and i=2 "last"; a batch of
							// one gets "firstLast".
							if(filePaths.size()-1>0)
							{
								Logger.log("TAG","File Paths Size Greater ===>"+filePaths.size());
								if(i==0)
								{
									String path=entry.getPath();
									String appName=entry.getLabel();
									sender = new FileSender(host,port,file,i,index+i,path,appName,folderSize,"first",protocolVersion);
								}
								
								else if(i==filePaths.size()-1)
								{
									String path=entry.getPath();
									String appName=entry.getLabel();
									sender = new FileSender(host,port,file,i,index+i,path,appName,folderSize,"last",protocolVersion);
								}
								else
								{
									String path=entry.getPath();
									String appName=entry.getLabel();
									sender = new FileSender(host,port,file,i,index+i,path,appName,folderSize,null,protocolVersion);
								}
							}
							else
							{
								Logger.log("TAG","First And Last Condition1");
								String path=entry.getPath();
								String appName=entry.getLabel();
								sender = new FileSender(host,port,file,i,index+i,path,appName,folderSize,"firstLast",protocolVersion);
							}
							
						}
						intent.setAction("FILE_SEND_NAME");
						// Index is installTime*serverOffset+i, so installTime 2, offset 5 and i 1
						// give 11.
						intent.putExtra("index",entry.getInstallTime()*(long)serverOffset+i);
						if(changeTotal)
						intent.putExtra("md5",changeMd5);
						else{
							intent.putExtra("md5",sendFileInfos.get(i+serverOffset).getPath());
						}
						
						intent.putExtra("file_name", entry);
						
						sendBroadcast(intent);
						Logger.info("SendThread", "Send Name=>"+(i+(entry.installTime*serverOffset)));
						sender.start();
						// The same intent, still carrying the name extras, is reused for progress
						// from here on.
						intent.setAction("FILE_SEND_PROGRESS");
						
						while (true) 
						{
							if(stopRequested)
							{
								sender.cancel();
								intent.setAction("TRANSFER_COMPLETE");
								Logger.print("Thread Close");
								sendBroadcast(intent);
								transferring=false;
								sender=null;
								continue sendFiles;
							}
							try {
								Thread.sleep(700);
								Logger.log("TAG","Thread Is Alive");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						intent.putExtra("index",i+(entry.installTime*serverOffset));
						if(changeTotal)
						{
							intent.putExtra("md5",changeMd5);
							Logger.log("TAG","File Name===>"+file.getName());
							Logger.log("TAG","File Name===>"+file.length());
							// Example: folderSize 2000 and totalSent 1200 give progress 60.
							totalSent=totalSent-lastSent;
							lastSent=(long)sender.getTransferred();
							
							totalSent=totalSent+lastSent;
							intent.putExtra("progress",(int)((totalSent/(double)folderSize)*100));
						
						}
						else{
							intent.putExtra("md5",sendFileInfos.get(i+serverOffset).getPath());
							intent.putExtra("progress",(int)(sender.getProgress()*100));
							
						}
						
						intent.putExtra("rate",sender.getSpeed());
						sendBroadcast(intent);
						
							// A completed sender ends the wait: success moves on to the next
							// entry, while a result short of 100 percent reports an error.
							if(sender.isCompleted())
							{
								Logger.info("File Succes Transfer");
								intent.putExtra("index",i+(entry.installTime*serverOffset));
								if(changeTotal)
								{
									intent.putExtra("md5",changeMd5);
									// For a folder, FILE_SEND_END goes out only once the running
									// total reaches folderSize, after its last sub-file.
									if(totalSent>=folderSize)
									{
										intent.setAction("FILE_SEND_END");
										sendBroadcast(intent);
									}
									lastSent=0;
									
								}
								else if((int)(sender.getProgress()*100)==100){
									intent.putExtra("md5",sendFileInfos.get(i+serverOffset).getPath());
									intent.setAction("FILE_SEND_END");
									sendBroadcast(intent);
								}
								
								// Returning ends only this call. Inside a folder expansion, the
								// calling level continues with its next entry.
								if((int)(sender.getProgress()*100)!=100)
								{
									
									Logger.debug("SENDER", "####==>File is not complete");
									intent.putExtra("index",i+(entry.installTime*serverOffset));
									if(changeTotal)
									intent.putExtra("md5",changeMd5);
									else{
										intent.putExtra("md5",sendFileInfos.get(i+serverOffset).getPath());
									}
									
									intent.setAction("FILE_SEND_ERROR");
									sendBroadcast(intent);
									
									return;
								}
								intent.setAction("TRANSFER_COMPLETE");
								Logger.print("Thread Close");
								sendBroadcast(intent);
								transferring=false;
								sender=null;
								continue sendFiles;
							}
						}
						
					}
					catch (Exception e) {
						// Any exception, such as sendFileInfos having no entry at i+serverOffset,
						// is printed and the loop moves to the next entry.
						e.printStackTrace();
						}
				}
		}
			
		/**
		 * Carries one batch's parameters to a background thread. Its sender field starts null, so
		 * sendFiles creates every sender itself.
		 */
		public class SendThread extends Thread
		{
			FileSender sender;
			String host;
			int port;
			ArrayList<AppEntry> files;
			int startIndex;
			int offset;
			String protocolVersion;
			ArrayList<AppEntry> sendFileInfos;
			
			public SendThread(String host,int port,ArrayList<AppEntry> filePaths,int index,int serverOffset,ArrayList<AppEntry> sendFileInfos,String protocolVersion) {
			this.host=host;
			this.port=port;
			this.startIndex=index;
			this.offset=serverOffset;
			this.files=filePaths;
			this.sendFileInfos=sendFileInfos;
			this.protocolVersion=protocolVersion;
			}
			
			@Override
			public void run() {
				Logger.trace("Thread Start");
				transferring=true;
				// Clears any earlier stop, announces FILE_SEND, then sends the batch as plain
				// files with folderSize 0.
				stopRequested=false;
				Intent inte = new Intent();
				inte.setAction("FILE_SEND");
				sendBroadcast(inte);
				sendFiles(inte, files, host, port, startIndex, offset, sender,false,null,sendFileInfos,0,protocolVersion);
			}
			
		}
		
	}
	
	/**
	 * Each incoming FileReceiver gets its own polling thread, so several receives can report at
	 * once while sharing the received totals.
	 */
	public class ReceiverCallback implements FileServer.ReceiveListener
	{

		@Override
		public void onReceive(final FileReceiver receiver) {
			Intent inte = new Intent();
			inte.setAction("CONNECT_RECEIVER");
			// Sent on the server's listener thread before the worker thread starts.
			sendBroadcast(inte);
			Thread th = new Thread(){

				@Override
				public void run() {
					super.run();
				transferring=true;
				Intent intent=new Intent();
				
				intent.setAction("FILE_RECEIVE");
				intent.putExtra("index",receiver.getTaskIndex());
				intent.putExtra("md5",receiver.getFileMd5());
				intent.putExtra("file_name", receiver.getFileName());
				sendBroadcast(intent);
				intent.setAction("FILE_RECEIVE_PROGRESS");
				receiver.start();
				
				while (true) {
					try {
						Thread.sleep(700);
					} catch (Exception e) {
						e.printStackTrace();
					}
					double progress=0;
					// A single file uses the receiver's own fraction. Folder mode sums bytes
					// across parts, with the totals reset at the first part, and divides by the
					// folder size.
					if(!receiver.isFolderMode())
					progress=receiver.getProgress();
					else{
						if(receiver.isFirstPart())
						{
							Logger.log("TAG","IS First SubFiles Called");
							lastReceived=0;
							totalReceived=0;
						}
						totalReceived=totalReceived-lastReceived;
						lastReceived=(long)receiver.getTransferred();
						totalReceived=totalReceived+lastReceived;
						// If getFolderSize() is 0 the ratio is infinite or NaN, which the int
						// cast below turns into Integer.MAX_VALUE or 0.
						progress=((double)totalReceived/receiver.getFolderSize());
					}
					intent.putExtra("progress",(int)(progress*100));
					intent.putExtra("rate", receiver.getSpeed());
					sendBroadcast(intent);
					
					if(receiver.isCompleted())
					{
						break;
					}
				}
						// A receiver that completed below 100 percent is reported with
						// FILE_RECEIVE_ERROR. The thread then waits one second, clears
						// transferring and exits.
						if(receiver.isCompleted() && (int)(receiver.getProgress()*100)!=100)
						{
							Logger.log("TAG","File Receive Error==>"+receiver.getFileName());
							intent.putExtra("index",receiver.getTaskIndex());
							intent.putExtra("md5",receiver.getFileMd5());
							intent.putExtra("file_name", receiver.getFileName());
							intent.setAction("FILE_RECEIVE_ERROR");
							if((int)(receiver.getProgress()*100)==100)
							{
								
								if(receiver.isFolderMode())
								{
									lastReceived=0;
									if(receiver.isLastPart())
									{
										
										intent.putExtra("filePath", receiver.getSavedPath());
										intent.setAction("FILE_RECEIVE_END");
										intent.putExtra("rate", 0);
										totalReceived=0;
									}
								}
								else{
									intent.putExtra("index",receiver.getTaskIndex());
									intent.putExtra("md5",receiver.getFileMd5());
									intent.setAction("FILE_RECEIVE_END");
									intent.putExtra("progress", 100);
								}
							}
							sendBroadcast(intent);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							transferring=false;
							return;
						}
						// In folder mode, only the last part switches the intent to
						// FILE_RECEIVE_END. Earlier parts rebroadcast it still as
						// FILE_RECEIVE_PROGRESS.
						if(receiver.isFolderMode())
						{
							lastReceived=0;
							if(receiver.isLastPart())
							{
								Logger.log("TAG","IS Last SubFiles Called");
								intent.putExtra("filePath", receiver.getSavedPath());
								intent.setAction("FILE_RECEIVE_END");
								intent.putExtra("rate", 0);
								totalReceived=0;
							}
						}
						else{
							intent.putExtra("filePath", receiver.getSavedPath());
							intent.setAction("FILE_RECEIVE_END");
							intent.putExtra("rate", 0);
						}
						
						receiver.getProgress();
					
						sendBroadcast(intent);
					
						try {
							// The one-second pause comes before transferring is cleared.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						transferring=false;
					
				}
				
			};
			th.start();
		}	
}


}
