/*
 * Holds the user's list filter, sort order, theme, backup folder, popup animation flag and
 * file-name separator character in one shared instance backed by the "st" SharedPreferences file.
 * init must run before getInstance returns anything other than null; it creates the instance and
 * fills it from the stored values. Plain setters change only memory, while setTheme, setBakFolder,
 * setSpecialChar, savePrefs and savePopupAnim write to storage. Separately, loadList and saveList
 * read and write a serialized List of TreeNode in the private file "apkfd". The name and label
 * getters turn the numeric sort, filter and theme codes into display strings.
 */
package com.core.app.impl.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.getapk.R;

import com.core.app.impl.apkinfo.TreeNode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class AppSettings {

	private static AppSettings sInstance;
	
	private int filter = 0;
	private int apkFilter = 0;
	/**
	 * The default of 1011 maps to the updated-time name in getSortName and to the newest label in
	 * getSortLabel.
	 */
	private int sort = 1011;
	private int apkSort = 1010;
	private int theme = 1;
	private String bakFolder;
	private boolean popupAnim = false;
	
	private String specialChar = "-";
	
	private AppSettings (){
		
	}
	
	public static AppSettings getInstance(){
		return sInstance;
	}
	
	/**
	 * Only the first call builds and loads the instance; later calls ignore their context.
	 */
	public static synchronized void init(Context context){
		if(sInstance==null){
			sInstance = new AppSettings();
			sInstance.loadPrefs(context);
		}
	}
	
	public void setFilter(int filter){
		this.filter = filter;
	}
	
	public int getFilter(){
		return filter;
	}
	
	/**
	 * Writes every field except specialChar, which only setSpecialChar stores under "fn_s_char".
	 */
	public void savePrefs(Context c){
		SharedPreferences sp = c.getSharedPreferences("st", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("ft", this.filter);
		ed.putInt("apk_ft", this.apkFilter);
		ed.putInt("sort", this.sort);
		ed.putInt("apk_sort", this.apkSort);
		ed.putInt("theme", this.theme);
		ed.putString("bak_folder", this.bakFolder);
		ed.putBoolean("popup_anim", this.popupAnim);
		ed.apply();
	}
	
	public void setTheme(int theme, Context c){
		this.theme = theme;
		// With a null context the theme changes in memory only.
		if(c!=null){
			savePrefs(c);
		}
	}
	
	public void setBakFolder(Context c , String backupFolder) {
		this.bakFolder = backupFolder;
		SharedPreferences sp = c.getSharedPreferences("st", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("bak_folder", this.bakFolder);
		ed.apply();
	}
	
	public void setSort(int sort){
		this.sort = sort;
	}
	
	public int getSort(){
		return this.sort;
	}
	
	/**
	 * Loads the list saved in the apkfd file.
	 */
	@SuppressWarnings("unchecked")
	public List<TreeNode> loadList(Context context){
		if(context==null) return null;
		ObjectInputStream input = null;
		FileInputStream fis = null;
		try {
			// A missing file throws FileNotFoundException, an IOException, so a first run returns
			// null rather than an empty list.
			fis = context.openFileInput("apkfd");
			input = new ObjectInputStream(fis);
			try {
				// The cast is unchecked, so a file holding some other type only fails later, when
				// its elements are used.
				return (List<TreeNode>)input.readObject();
			} catch (ClassNotFoundException e) {
				return null;
			}
		} catch (IOException e) {
			return null;
		} finally {
			if(input!=null)
			try {
				input.close();
			} catch (IOException e) {
			}
			// An empty or corrupt file fails in the ObjectInputStream constructor, leaving input
			// null and the file open.
			if(input==null && fis!=null)
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Saves the list to the apkfd file.
	 */
	public boolean saveList(Context context , List<TreeNode> list){
		FileOutputStream fos = null;
    	ObjectOutputStream oos = null;
    	try {
    		// MODE_PRIVATE replaces any earlier contents of the file.
    		fos = context.openFileOutput("apkfd", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(list);
			oos.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Closing the object stream also closes the file stream beneath it.
			if(oos!=null)
			try {
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	return false;
	}
	
	/**
	 * Each key falls back to its default when absent, so calling this again overwrites unsaved
	 * changes in memory.
	 */
	public void loadPrefs(Context c){
		SharedPreferences sp = c.getSharedPreferences("st", Context.MODE_PRIVATE);
		this.filter = sp.getInt("ft", 0);
		this.apkFilter = sp.getInt("apk_ft", 0);
		this.sort = sp.getInt("sort", 1011);
		this.apkSort = sp.getInt("apk_sort", 1010);
		
		this.theme = sp.getInt("theme", 1);
		this.bakFolder = sp.getString("bak_folder", null);
		this.popupAnim = sp.getBoolean("popup_anim", true);
		this.specialChar = sp.getString("fn_s_char", "-");
	}
	
	public void setSpecialChar(Context c, String s){
		this.specialChar = s;
		SharedPreferences sp = c.getSharedPreferences("st", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("fn_s_char", this.specialChar);
		ed.apply();
	}
	
	/**
	 * Each pair of codes shares one field name and differs only in direction, which getSortLabel
	 * supplies. For example, 1005 gives the size name with the smallest label, and 1006 gives the
	 * size name with the biggest label.
	 */
	public String getSortName(Context context){
		switch (this.sort) {
		case 0:
		case 1:
			return context.getString(R.string.name);
		case 1005:
		case 1006:
			return context.getString(R.string.size);
		case 1010:
		case 1020:
			return context.getString(R.string.app_detail_installed_time);
		case 1011:
		case 1021:
			return context.getString(R.string.app_detail_updated_time);
		case 10:
		case 11:
			return context.getString(R.string.pkg);
		// Any code outside these pairs has no name and yields null.
		default:
			return null;
		}
	}
	
	public String getSortLabel(Context context){
		switch (this.sort) {
		case 0:
		case 10:
			return "A - Z";
		case 1:
		case 11:
			return "Z - A";
		case 1005:
			return context.getString(R.string.smallest);
		case 1006:
			return context.getString(R.string.biggest);
		case 1011:
		case 1010:
			return context.getString(R.string.newest);
		case 1021:
		case 1020:
			return context.getString(R.string.oldest);
		default:
			return null;
		}
	}
	
	/**
	 * Filter values other than 0, 1 and 2 yield null.
	 */
	public String getFilterName(Context context){
		switch (this.filter) {
		case 0:
			return context.getString(R.string.all);
		case 1:
			return context.getString(R.string.non_system);
		case 2:
			return context.getString(R.string.system_capital);
		}
		return null;
	}
	
	public int getTheme(){
		return theme;
	}
	
	public int getApkSort() {
		return apkSort;
	}
	
	public String getThemeName(Context context){
		if(context==null) return null;
		switch (this.theme) {
		case 1:
			return context.getString(R.string.theme_1);
		case 2:
			return context.getString(R.string.theme_2);
		case 3:
			return context.getString(R.string.theme_3);
		case 4:
			return context.getString(R.string.theme_4);
		case 5:
			return context.getString(R.string.theme_5);
		case 6:
			return context.getString(R.string.theme_6);
		}
		// An unknown theme code shows the first theme's name.
		return context.getString(R.string.theme_1);
	}
	
	public String getBakFolder() {
		return bakFolder;
	}
	
	public void setPopupAnim(boolean popupAnim) {
		this.popupAnim = popupAnim;
	}
	
	public boolean isPopupAnim() {
		return popupAnim;
	}
	
	/**
	 * setPopupAnim changes memory only, so this call is needed to keep the flag across restarts.
	 */
	public void savePopupAnim(Context context) {
		SharedPreferences sp = context.getSharedPreferences("st", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("popup_anim", this.popupAnim);
		ed.apply();
	}
	
	public String getSpecialChar() {
		return specialChar;
	}
}
