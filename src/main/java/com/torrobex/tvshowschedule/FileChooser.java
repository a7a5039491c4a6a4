/*
 * Lists a storage directory in a ListFragment and lets the user walk through folders until a file
 * is picked. Setup reads an optional extension list from the host activity's intent, builds a
 * filter from it, then starts at external storage. fill rebuilds the Option list and a new adapter
 * each time currentDir changes, whether from a row click or the back key. Picking a file returns
 * its absolute path as the "fileSelected" extra with RESULT_OK and finishes the activity.
 */
package com.torrobex.tvshowschedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends ListFragment {
	private File currentDir;
	private FileArrayAdapter adapter;
	private FileFilter fileFilter;
	private File fileSelected;	
	private ArrayList<String> extensions; //For file listing filter
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_view, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bun;
		bun=getActivity().getIntent().getExtras();
		if (bun != null) {
			if(bun.getStringArrayList("filterFileExtension") != null){
				extensions = bun.getStringArrayList("filterFileExtension");
				fileFilter = new FileFilter(){
					@Override
					public boolean accept(File file) {
						// Extensions are compared with the dot and case-sensitively: for
						// "show.SHW" the suffix ".SHW" passes only if the list holds ".SHW".
						// Directories always pass so they can still be opened.
						if (file.isDirectory() || (file.getName().contains(".") && extensions.contains(file.getName().substring(file.getName().lastIndexOf("."))) )) {
							return true;
						}
						return false;
					}
				};
			}
		}

		// initialize the base directory from internal storage
		currentDir = new File(Environment.getExternalStorageDirectory().getPath()); 
		fill(currentDir);
	}
	
	/*
	 * Manage back button using fragments: don't stop app if current dir != root, but returns to root
	 * if dir == root, finish activity and return to parent activity
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
        // Back climbs one level and re-lists the parent; at the storage root, or when there is no
        // parent, it finishes the activity without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	//Stop going up once the storage root is reached
        	 if(!currentDir.getName().equals("sdcard") && !(currentDir.getPath().trim().equals("/storage/emulated/0")) && currentDir.getParentFile() != null){
        		 currentDir = currentDir.getParentFile();
        		 fill(currentDir);        		 
        	 }
             else 
            	 getActivity().finish(); 
            return false; 
        } else{
        	return getActivity().onKeyDown(keyCode, event);
        }   
    } 
	
	private void fill(File f)
	{
		File[]dirs;
		if(fileFilter != null)
			dirs = f.listFiles(fileFilter);
		else
			dirs = f.listFiles();
		// The primary storage path is titled with the internal storage label instead of its folder
		// name, "0".
		if(!(f.getPath().trim().equals("/storage/emulated/0")))
			getActivity().setTitle(getString(R.string.currentDir)+": "+f.getName());
		else
			getActivity().setTitle(getString(R.string.currentDir)+": "+getString(R.string.internalStorage));
		List<Option> dir = new ArrayList<Option>();
		List<Option> fls = new ArrayList<Option>();
		try{
			// listFiles returns null for an unreadable or non-directory path; the loop then
			// throws, the catch swallows it, and the list shows only the ".." row, if any.
			for(File ff: dirs)
			{ 
				if(ff.isDirectory() && !ff.isHidden()) 
					dir.add(new Option(ff.getName(),getString(R.string.folder),ff.getAbsolutePath(),true,false));
				else{
					//skip hidden files
					if(!ff.isHidden())
						fls.add(new Option(ff.getName(),getString(R.string.fileSize) + ": " + ff.length() + " bytes",ff.getAbsolutePath(),false,false));
				}
			}
		}catch(Exception e)
		{
			e.getMessage();    
		}  
		// Folders and files are sorted separately by Option's own ordering, then files are
		// appended so folders come first.
		Collections.sort(dir); 
		Collections.sort(fls); 
		dir.addAll(fls); 
		// The ".." row goes to index 0, above the folders, unless f is the storage root or has no
		// parent; its path is the parent directory.
		if(!f.getName().equalsIgnoreCase("sdcard") && !(f.getPath().trim().equals("/storage/emulated/0")) && f.getParentFile() != null)
			dir.add(0,new Option("..",getString(R.string.parentDirectory),f.getParent(),false,true)); 
		adapter = new FileArrayAdapter(getActivity(), R.layout.file_item,dir);
		this.setListAdapter(adapter);     
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id)
	{
		super.onListItemClick(lv, v, position, id);
		Option o = adapter.getItem(position); 
		// Folders and the ".." row both navigate: their stored path becomes the new current
		// directory.
		if(!o.isFolder() && !o.isParent())
		{ 
			fileSelected = new File(o.getPath());
			Intent returnIntent = new Intent();
			returnIntent.putExtra("fileSelected",fileSelected.getAbsolutePath());
			getActivity().setResult(Activity.RESULT_OK,returnIntent);
			getActivity().finish();
		}else 
		{ 
			currentDir = new File(o.getPath());
			fill(currentDir); 
		} 
	}
}
