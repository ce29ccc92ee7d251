/*
 * Sets up process-wide services in two stages. onCreate stores the singleton and runs initBasic,
 * which loads configuration, creates the IM configuration and restores the locally stored account
 * when none is loaded. initForMain runs later, from the start screen's worker thread; it
 * initializes the account and configures the global image loader, and its flag lets callers skip a
 * second run. The static helpers reach the instance through a Context or through the stored
 * singleton, so they need onCreate to have run.
 */
package com.solnovio.ttt;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solnovio.ttt.im.config.IMConfiguration;
import com.solnovio.ttt.service.AccountService;
import com.solnovio.ttt.service.FileStoreService;
import com.solnovio.ttt.utils.ConfigUtil;
import com.solnovio.ttt.utils.DeviceUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.Map;

public class SolnoVioApplication extends Application {
	private IMConfiguration imConfig;
	/**
	 * Set in onCreate; static callers such as getVersionName read it and get null before that.
	 */
	private static SolnoVioApplication instance;
	public static SolnoVioApplication getInstance() {
        return instance;
    }
	private boolean isInitFormMain = false;
	public boolean isInitFormMain() {
		return isInitFormMain;
	}

	private boolean isInitFormService = false;
	public boolean isInitFormService() {
		return isInitFormService;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		this.initBasic();
	}

	public void initBasic(){
		this.isInitFormService = true;
		ConfigUtil.init(this);
		imConfig = new IMConfiguration();
		// Loads the stored account only when none is in memory, so a repeated call keeps the
		// current one.
		if(AccountService.getInstance().me == null){
			AccountService.getInstance().initAccountLocal(this);
		}
	}
	public void initForMain() {
		this.isInitFormMain = true;
		final  boolean isDebug = ConfigUtil.getBooleanConfig("debug",false);

		AccountService.getInstance().initAccount(this);
		
		final File cacheDir = new File(FileStoreService.getCacheDir());
		final int pw = getResources().getDisplayMetrics().widthPixels;    
		final int ph = getResources().getDisplayMetrics().heightPixels;   
		
	    Map<String,Long> info = DeviceUtil.getMemoryInfo();
		if(info!=null && info.containsKey("MemTotal:") ){
			// computed but not used; the cache size below is fixed
			long availMemory = info.get("MemTotal:")*1000;
			int memorySize = (int) (availMemory*0.006);
		}
		int memoryCacheSize = (1024*1024) * 20;

		// Decoded images in memory are capped at the screen size. Three loader threads run at
		// priority 3 (NORM_PRIORITY 5 minus 2), below the UI thread.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
			.memoryCacheExtraOptions(pw, ph)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 2);
		if(memoryCacheSize == 0){
			memoryCacheSize = 1024 * 1024 * 12;
		}
		// The memory cache holds 20 MiB (20 × 1024 × 1024 = 20971520 bytes) and the disk cache has
		// no size limit. The newest queued request is served first, and downloads use a 5000 ms
		// connect timeout and a 30000 ms read timeout.
		ImageLoaderConfiguration.Builder config = builder
			.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize))
			.diskCache(new UnlimitedDiscCache(cacheDir))
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000));
		if(isDebug){
			config.writeDebugLogs();
		}
		ImageLoaderConfiguration conf = config.build();

		
		ImageLoader.getInstance().init(conf);
	}
	
	//静态函数
	public static SolnoVioApplication getApp(Context context){
		// Throws ClassCastException if the application context is not this class.
		return (SolnoVioApplication) context.getApplicationContext();
	}
	public static IMConfiguration getIMConfig(Context ctx){
		return getApp(ctx).imConfig;
	}

	public static String getVersionName(){
		Context ctx = SolnoVioApplication.getInstance();
		PackageManager manager = ctx.getPackageManager();
		PackageInfo info = null;
		// Returns an empty string when the package lookup fails; getVersionCode returns 0 in the
		// same case.
		String version = "";
		try {
			info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static int getVersionCode(){
		Context ctx = SolnoVioApplication.getInstance();
		PackageManager manager = ctx.getPackageManager();
		PackageInfo info = null;
		int versionCode = 0;
		try {
			info = manager.getPackageInfo(ctx.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
