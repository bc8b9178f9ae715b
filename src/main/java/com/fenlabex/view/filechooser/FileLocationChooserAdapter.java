/*
 * Builds a fixed list of starting places for the file chooser and shows each one as a folder row.
 * The constructor fills locationInfoList once. First comes the external storage entry with its
 * free and total space, added only when storage is mounted. Then come the filesystem root and the
 * public DCIM, Downloads, Documents (KitKat and later), Music and Movies folders. A tap looks up
 * the row's LocationInfo, which hands its directory to the FileLocationChooserListener.
 */
package com.fenlabex.view.filechooser;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlabex.view.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileLocationChooserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
	private FileLocationChooserListener listener;
	private ArrayList<LocationInfo> locationInfoList = new ArrayList<LocationInfo>();
	
	public FileLocationChooserAdapter(Context ctx, FileLocationChooserListener l){
		listener = l;
		
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			String name;
			
			// Emulated external storage is labelled as internal, and non-emulated storage as
			// external.
			if(Environment.isExternalStorageEmulated()){
				name = ctx.getString(R.string.file_index_internal_sdcard);
			}else{
				name = ctx.getString(R.string.file_index_external_sdcard);
			}
			
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			long blockSize = stat.getBlockSize(); 
			long availableBlocks = stat.getAvailableBlocks(); 
			long totalBlocks = stat.getBlockCount(); 
			
			// Bytes are blocks times block size. For example, 4096-byte blocks with 1,000,000
			// available give 4,096,000,000 bytes, which readableFileSize shows as "3.8 GB".
			long avaiSize = blockSize*availableBlocks;
			long totalSize = blockSize*totalBlocks;
			String desc = ctx.getString(R.string.file_index_sdcard_desc, readableFileSize(avaiSize), readableFileSize(totalSize));
			locationInfoList.add(new LocationInfo(name, desc, path));
		}
		
		// The root entry is added whether or not storage is mounted.
		File root = new File("/");
		locationInfoList.add(new LocationInfo("/", ctx.getString(R.string.file_index_root_desc), root));
		
		File dcim = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_DCIM);
	    locationInfoList.add(new LocationInfo(Environment.DIRECTORY_DCIM, dcim.getAbsolutePath(), dcim));
	    
	    File download = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_DOWNLOADS);
	    locationInfoList.add(new LocationInfo(Environment.DIRECTORY_DOWNLOADS, download.getAbsolutePath(), download));
	    
	    // The Documents public folder constant exists only from KitKat on, so older devices skip
	    // that entry.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	    	File documents = Environment.getExternalStoragePublicDirectory(
	    			Environment.DIRECTORY_DOCUMENTS);
	    	locationInfoList.add(new LocationInfo(Environment.DIRECTORY_DOCUMENTS, documents.getAbsolutePath(), documents));
	    }

	    File music = Environment.getExternalStoragePublicDirectory(
	                    Environment.DIRECTORY_MUSIC);
	    locationInfoList.add(new LocationInfo(Environment.DIRECTORY_MUSIC, music.getAbsolutePath(), music));
	    
	    File movies = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_MOVIES);
	    locationInfoList.add(new LocationInfo(Environment.DIRECTORY_MOVIES, movies.getAbsolutePath(), movies));
	}
	
	private String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is the whole part of log base 1024 of size. For 4,096,000,000 it is 3, and
	    // dividing by 1024^3 gives about 3.81, which is shown with one decimal.
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	@Override
	public int getCount() {
		return locationInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		// getView and onItemClick index locationInfoList directly rather than going through this
		// method.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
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
		
		LocationInfo info = locationInfoList.get(position);
		
		// Every location uses the folder icon.
		holder.iconView.setImageResource(R.drawable.icon_file_folder);
		holder.nameView.setText(info.name);
		holder.descView.setText(info.desc);
		
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes locationInfoList in the order the constructor added the entries.
		LocationInfo info = locationInfoList.get(position);
		info.onClick();
	}

	private class Holder{
		ImageView iconView;
		TextView nameView;
		TextView descView;
		
	}
	
	public interface FileLocationChooserListener{
		public void browserLocation(File location);
	}
	
	/**
	 * Pairs a row's label and description with the directory it opens.
	 */
	private class LocationInfo{
		String name;
		String desc;
		File file;
		
		private LocationInfo(String name, String desc, File file){
			this.name = name;
			this.desc = desc;
			this.file = file;
		}
		
		/**
		 * Reports the directory to the listener; the chooser activity then lists it and switches
		 * to the browser.
		 */
		public void onClick(){
			listener.browserLocation(file);
		}
	}
}
