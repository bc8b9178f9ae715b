/*
 * Lists the contents of one directory in a ListView and lets the user move through folders and
 * pick a file. initBroswerDir sets the starting directory and lists it. broswerDir rebuilds the
 * filtered, sorted fileList and redraws the list, and clicks, the parent move, the hidden-file
 * toggle and refresh all go back through it. Row 0 is the ".." entry and row n shows
 * fileList[n-1]. Choosing a file, or going up from the starting directory, is reported to the
 * FileBrowserListener.
 */
package com.fenlabex.view.filechooser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.view.R;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileBrowserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private FileBrowserListener listener;
	/**
	 * When false, hidden entries are left out of the listing; a long press on row 0 flips it.
	 */
	private boolean isShowHideFile = false;
	/**
	 * The directory the user entered at; canGoParent stops the move up at this directory.
	 */
	private File initDir = null;
	private File currentDir = null;
	/**
	 * Starts empty, so getCount is 1 before any directory has been listed.
	 */
	private File[] fileList = new File[0];
	/**
	 * Files longer than this many bytes are filtered out. The value is read only when a directory
	 * is listed, so set it before initBroswerDir.
	 */
	private long fileSizeLimit = Long.MAX_VALUE;
	
	public FileBrowserAdapter(FileBrowserListener l){
		listener = l;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		Holder holder = null;
		if(convertView == null){
			result = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_choser_item, null);
			holder = new Holder();
			
			holder.iconView = (ImageView)result.findViewById(R.id.file_choser_icon);
			holder.nameView = (TextView)result.findViewById(R.id.file_choser_name);
			holder.descView = (TextView)result.findViewById(R.id.file_choser_desc);
			
			result.setTag(holder);
		}else{
			result = convertView;
			holder = (Holder)result.getTag();
		}
		
		// Row 0 is the parent entry, so row 3 maps to fileList[2].
		int targetPosition = position - 1;
		if(targetPosition < 0){
			// parent dir item
			holder.nameView.setText("..");
			// On a filesystem root the parent is null, and the row only gets its name, with no
			// icon or description set here.
			holder.targetFile = currentDir.getParentFile();
		}else{
			File file = fileList[targetPosition];
			holder.nameView.setText(file.getName());
			holder.targetFile = file;
		}
		
		if(holder.targetFile != null){
			if(holder.targetFile.isDirectory()){
				holder.descView.setText(R.string.file_choser_folder);
				holder.iconView.setImageResource(R.drawable.icon_file_folder);
			}else{
				long size = holder.targetFile.length();
				holder.descView.setText(readableFileSize(size));
				
				File targetFile = holder.targetFile;
				// The icon comes from the first activity that can view this file with its MIME
				// type, with a generic icon when none matches.
				String mime = getMimeType(targetFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(targetFile), mime);
				PackageManager pm = parent.getContext().getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(
				        intent, PackageManager.MATCH_DEFAULT_ONLY);
				if(activities.size() > 0){
					ResolveInfo ri = activities.get(0);					
					Drawable icon = ri.loadIcon(pm);
					holder.iconView.setImageDrawable(icon);
				}else{
					holder.iconView.setImageResource(R.drawable.icon_file_unknown);
				}
			}
		}
		
		return result;
	}
	
	public static String getMimeType(File file) {  
	    MimeTypeMap myMime = MimeTypeMap.getSingleton(); 
	    String fileExt = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
	    return myMime.getMimeTypeFromExtension(fileExt);
	}
	
	private String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is the whole part of log base 1024 of size and picks the unit. For example,
	    // 1536 gives 1, so the text is 1536/1024 = "1.5 KB", while 1000 gives 0 and "1,000 B".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public File getItem(int position) {
		int targetPosition = position - 1;
		File file;
		if(targetPosition < 0){
			file = currentDir.getParentFile();
		}else{
			file = fileList[targetPosition];
		}
		return file;
	}

	@Override
	public int getCount() {
		return fileList.length + 1;
	}
	
	/**
	 * True only while a parent exists and the user is below the starting directory, so going up
	 * never leaves the chosen location.
	 */
	private boolean canGoParent(){
		boolean hasParent = currentDir.getParentFile()!=null;
		boolean reachTop = initDir.equals(currentDir);
		return hasParent && !reachTop;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 at the starting directory leaves the browser. Otherwise the file comes from the
		// tag set in getView: a folder is opened, and a file is reported with its MIME type.
		if(position == 0 && !canGoParent()){
			listener.onBackToLocationChooser();
		}else{
			Holder holder = (Holder)view.getTag();
			File file = holder.targetFile;
			if(file.isDirectory()){
				broswerDir(file);
			}else{
				String mime = getMimeType(file);
				listener.onFileChoose(file, mime);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean result = false;
		// Consuming the long press on row 0 keeps it for the hidden-file toggle. Other rows return
		// false so the context menu can open.
		if(position == 0){
			setShowHideFile(!isShowHideFile);
			result = true;
		}
		return result;
	}

	private class Holder{
		ImageView iconView;
		TextView nameView;
		TextView descView;
		
		/**
		 * The file this row currently shows, set on every bind and read by onItemClick.
		 */
		File targetFile;
	}
	
	public void refreshCurrentDir(){
		broswerDir(currentDir);
	}
	
	public void initBroswerDir(File dir){
		initDir = dir;
		broswerDir(initDir);
	}
	
	private void broswerDir(File dir){
		currentDir = dir;
		fileList = currentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// The length checks apply only to files. Files that are empty or too large are
				// dropped, as are entries that are unreadable or hidden (unless shown).
				boolean isHide = !isShowHideFile && pathname.isHidden();
				return pathname.canRead() && !isHide && (pathname.isDirectory()
						|| (pathname.length() != 0 && pathname.length() <= fileSizeLimit));
			}
		});
		
		// listFiles returns null when the path is not a readable directory, so an empty array
		// keeps getCount and getView working.
		if(fileList == null){
			fileList = new File[0];
		}
		
		// Folders come before files, and each group is ordered by lower-cased name, so folder b
		// precedes file A.txt, which precedes c.txt.
		Arrays.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				int result;
				if(lhs.isDirectory() && rhs.isDirectory()){
					result = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}else if(lhs.isDirectory()){
					result = -1;
				}else if(rhs.isDirectory()){
					result = 1;
				}else{
					result = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}
				return result;
			}
		});
		
		notifyDataSetChanged();
	}
	
	public interface FileBrowserListener{
		public void onFileChoose(File file, String mime);
		public void onBackToLocationChooser();
	}

	public void broswerParentDir(){
		// At the starting directory, going back leaves the browser instead of moving up.
		if(!canGoParent()){
			listener.onBackToLocationChooser();
		}else{
			File parentDir = currentDir.getParentFile();
			if(parentDir != null){
				broswerDir(parentDir);
			}
		}
	}
	
	/**
	 * Relists the current directory so the new filter takes effect at once.
	 */
	private void setShowHideFile(boolean showHide){
		isShowHideFile = showHide;
		broswerDir(currentDir);
	}
	
	public void setFileSizeLimit(long fileSizeLimit){
		this.fileSizeLimit = fileSizeLimit;
	}
}
