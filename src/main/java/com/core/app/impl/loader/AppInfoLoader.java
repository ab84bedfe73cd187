/*
 * Fills in app details for a list of entries by looking each package name up in the
 * PackageManager, spreading the work over a fixed pool of three threads. loadAppInfo cuts the list
 * into batches with splitList, wraps each batch in an AppInfoTask and waits for all of them, then
 * joins the batch results in their original order. The entries are changed in place, so the
 * returned list holds the same objects the caller passed in. One shared instance is created when
 * the class loads and its pools live for the whole process.
 */
package com.core.app.impl.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.core.app.impl.apkinfo.AppEntry2;
import com.core.app.impl.support.PackageHelper;
import com.core.app.impl.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AppInfoLoader {

	private ExecutorService threadPool = null;
	private ExecutorService secondaryPool = null;
	private static AppInfoLoader instance = new AppInfoLoader();

	private AppInfoLoader() {
		// Three threads match the three batches that loadAppInfo asks splitList for.
		threadPool = Executors.newFixedThreadPool(3);
		secondaryPool = Executors.newFixedThreadPool(2);
	}

	public static AppInfoLoader getInstance() {
		return instance;
	}

	/**
	 * Returns null for an empty list and otherwise num consecutive subList views of the source.
	 * For example, 40 items with num 3 give a range of 13 and batches [0,13), [13,26) and [26,40).
	 */
	private <T> List<List<? extends T>> splitList(List<? extends T> sourceList, int num) {
		List<List<? extends T>> results = null;
		if (UiUtils.isNotEmpty(sourceList)) {
			results = new ArrayList<List<? extends T>>();
			int range = sourceList.size() / num;
			// Small lists stay whole: 25 items divided by 3 give a range of 8, so one batch holds
			// all 25.
			if (range < 10) {
				results.add(sourceList);
				return results;
			}
			for (int i = 0; i < num; ++i) {
				int start = i * range;
				int end = start + range;
				// The last batch runs to the end so that the remainder of the integer division is
				// not lost.
				if (i == (num - 1)) {
					start = i * range;
					end = sourceList.size();
				} 
				results.add(sourceList.subList(start, end));
			}
		} else {
			return null;
		}
		return results;
	}

	public List<? extends AppEntry2> loadAppInfo(Context context, List<? extends AppEntry2> appList) {
		List<AppEntry2> result = null;
		List<List<? extends AppEntry2>> batches = splitList(appList, 3); // split to 3 threads
		if (UiUtils.isNotEmpty(batches)) {
			List<AppInfoTask> taskList = new ArrayList<AppInfoTask>();
			for (List<? extends AppEntry2> batch : batches) {
				taskList.add(new AppInfoTask(context, batch));
			}
			try {
				// invokeAll blocks until every task finishes, and its futures follow the order of
				// taskList, so result keeps the input order.
				List<Future<List<? extends AppEntry2>>> futures = threadPool.invokeAll(taskList);
				if (UiUtils.isNotEmpty(futures)) {
					result = new ArrayList<AppEntry2>();
					try {
						for (Future<List<? extends AppEntry2>> f : futures) {
							result.addAll(f.get());
						}
					} catch (ExecutionException | CancellationException e) {
						// A failure in any batch discards the results of every batch.
						return null;
					} 
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}

		}

		return result;
	}

	private class AppInfoTask implements Callable<List<? extends AppEntry2>> {
		private Context context;
		private List<? extends AppEntry2> apps;

		public AppInfoTask(Context context, List<? extends AppEntry2> apps) {
			this.context = context;
			this.apps = apps;
		}

		/**
		 * Returns the same list it received, with fields set on each entry it could resolve.
		 */
		public List<? extends AppEntry2> loadBatch() {
			if (!UiUtils.isNotEmpty(apps)) {
				return apps;
			}
			PackageManager pm = context.getPackageManager();
			PackageHelper helper = new PackageHelper();
			for (AppEntry2 entry : apps) {
				// Entries without a package name are left untouched.
				if (TextUtils.isEmpty(entry.getPackageName())) {
					continue;
				}
				try {
					// A package that is not installed throws NameNotFoundException, which is
					// swallowed; that entry keeps its earlier values and the loop goes on.
					ApplicationInfo appInfo = pm.getApplicationInfo(entry.getPackageName(), 0);
					if (appInfo != null) {
						CharSequence label = pm.getApplicationLabel(appInfo);
						if (label != null) {
							entry.setTitle(label.toString());
						}

						// The size is divided by 1024.
						entry.setApkPath(appInfo.sourceDir);
						/* Get file size */
						entry.setSize(helper.getFileSize(appInfo.sourceDir) / 1024);

						/* Get version code + versionname + installd + modifyed time */
						PackageInfo packageInfo = pm.getPackageInfo(entry.getPackageName(), PackageManager.GET_META_DATA);

						/* Get time install + update time */
						entry.setInstallTime(packageInfo.firstInstallTime);
						entry.setUpdateTime(packageInfo.lastUpdateTime);

						entry.setVersionCode(packageInfo.versionCode);
						entry.setVersionName(packageInfo.versionName);
					} else {
						entry.setTitle("Unknown");
					}

				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return apps;
		}

		@Override
		public List<? extends AppEntry2> call() throws Exception {
			return loadBatch();
		}

	}
}
