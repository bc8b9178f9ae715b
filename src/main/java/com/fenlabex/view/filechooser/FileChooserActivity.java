/*
 * Lets the user pick a file and returns it to the caller as the activity result. One ListView
 * switches between a list of storage locations and a directory browser. Choosing a location swaps
 * in the browser, and backing out of the starting directory swaps the location list back. The
 * caller may cap file size through the size_limit extra. A chosen file ends the activity with the
 * file and its MIME type, and a context menu on file rows offers delete and open.
 */
package com.fenlabex.view.filechooser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

import java.io.File;

public class FileChooserActivity extends DigiBaseActivity implements FileBrowserAdapter.FileBrowserListener, FileLocationChooserAdapter.FileLocationChooserListener{
	public static final String INTENT_KEY_SIZE_LIMIT = "size_limit";
	public static final String RESULT_KEY_FILE = "choosed_file";
	public static final String RESULT_KEY_MIME = "choosed_file_mime";
	
	private FileBrowserAdapter  fileBrowserAdapter;
	private FileLocationChooserAdapter fileLocationChooserAdapter;
	private ListView lv;
	
	@Override
	protected int getContentViewLayout() {
		return R.layout.file_chooser_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra no size limit applies. The limit is set before any directory is
		// listed, so it filters the first listing too.
		long fileSizeLimit = getIntent().getExtras().getLong(INTENT_KEY_SIZE_LIMIT, Long.MAX_VALUE);
		fileBrowserAdapter = new FileBrowserAdapter(this);
		fileLocationChooserAdapter = new FileLocationChooserAdapter(this, this);
		fileBrowserAdapter.setFileSizeLimit(fileSizeLimit);
		
		setTitle(R.string.file_choser_title);
		lv = (ListView) findViewById(R.id.file_chooser_listview);
		lv.setAdapter(fileLocationChooserAdapter);
		lv.setOnItemClickListener(fileLocationChooserAdapter);
		// The location list has no long-press action.
		lv.setOnItemLongClickListener(null);
	}

	@Override
	public void onBackPressed() {
		// Back only leaves the activity while the location list is shown; in the browser it moves
		// up a folder.
		if(lv.getAdapter() != fileBrowserAdapter){
			super.onBackPressed();
		}else{
			fileBrowserAdapter.broswerParentDir();
		}
	}

	@Override
	public void onSwipeRight() {
        // A right swipe follows the same rule as back.
        if(lv.getAdapter() != fileBrowserAdapter){
            super.onSwipeRight();
        }else{
            fileBrowserAdapter.broswerParentDir();
        }
	}

	@Override
	public void browserLocation(File location) {
		// The directory is listed before the adapter is attached, so the browser appears already
		// filled.
		fileBrowserAdapter.initBroswerDir(location);

	    lv.setAdapter(fileBrowserAdapter);
		lv.setOnItemClickListener(fileBrowserAdapter);
		lv.setOnItemLongClickListener(fileBrowserAdapter);
		// The context menu is registered only while files are browsed; onBackToLocationChooser
		// removes it again.
		registerForContextMenu(lv);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(v.getId() == R.id.file_chooser_listview && lv.getAdapter() == fileBrowserAdapter){
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			File targetFile = fileBrowserAdapter.getItem(acmi.position);
			// Folders and a parent row that is a directory get no menu. The row position is stored
			// as the item id, and the group id picks the action: 0 deletes and 1 opens.
			if(!targetFile.isDirectory()){
				menu.setHeaderTitle(targetFile.getName());
		        menu.add(0, acmi.position, 0, R.string.delete);
		        menu.add(1, acmi.position, 0, R.string.file_chooser_open);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    int position= item.getItemId();
	    int groupId = item.getGroupId();
	    File targetFile = fileBrowserAdapter.getItem(position);
	    if(groupId == 0){
	    	targetFile.delete();
	    	// Relisting drops the deleted file from the rows.
	    	fileBrowserAdapter.refreshCurrentDir();
	    }else if(groupId == 1){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String mime = FileBrowserAdapter.getMimeType(targetFile);
			intent.setDataAndType(Uri.fromFile(targetFile), mime);
	    	try{
				// If no app can open the type, the user is told why nothing opened.
				startActivity(intent);
			}catch(Exception e){
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
	    }
	    return true;
	}

	@Override
	public void onFileChoose(File file, String mime) {
		Intent intent = new Intent();
		// File is Serializable, so it travels to the caller as a serializable extra.
		intent.putExtra(RESULT_KEY_FILE, file);
		intent.putExtra(RESULT_KEY_MIME, mime);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackToLocationChooser() {
	    lv.setAdapter(fileLocationChooserAdapter);
		lv.setOnItemClickListener(fileLocationChooserAdapter);
		lv.setOnItemLongClickListener(null);
		unregisterForContextMenu(lv);
	}
	
}
