/*
 * Lets the user walk the folder tree under external storage and return one folder path to the
 * calling activity. loadFiles lists only the subfolders of currentPath on a background thread,
 * sorts them by name, puts a blank type 3 entry first, and hands the result to the main thread to
 * fill the shared fileList behind the adapter. Clicks from FolderAdapter change currentPath and
 * then call loadFiles again. The select menu item returns currentPath as the result, and the home
 * button cancels.
 */
package com.melvarel.fipiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowserActivity extends BaseActivity {

    /**
     * Owned by the main thread and shared with the adapter, so it is changed only on the main
     * thread, followed by notifyDataSetChanged.
     */
    ArrayList<FileItem> fileList;
    FolderAdapter adapter;
    RecyclerView recyclerView;
    String currentPath = "";
    /**
     * Both paths are set to the external storage directory in onCreate; rootPath marks where going
     * up closes the screen.
     */
    String rootPath = "";

    //load files
    public void loadFiles(){
        //clear items
        fileList.clear();
        // Empties the list right away, so the old folder's rows vanish while the new listing
        // loads.
        adapter.notifyDataSetChanged();
        // Keeps the path this load was started for, so the result can be checked later against a
        // currentPath that may have moved on.
        final String path = currentPath;
        final ArrayList<FileItem> items = new ArrayList<FileItem>();

        //get files
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // listFiles returns null for a path it cannot read, so the loop throws; the
                    // catch below turns that into an empty listing instead of a crash.
                    for (File f: new File(path).listFiles()){
                        if (f.isDirectory()){
                            final FileItem fileItem = new FileItem();
                            fileItem.setPath(f.getAbsolutePath());
                            //unreadable folders have no file list
                            File[] children = f.listFiles();
                            // Example: a folder holding 3 entries gets count 3, and an unreadable
                            // one gets 0.
                            fileItem.setCount(children == null ? 0 : children.length);
                            fileItem.setType(1);
                            fileItem.setName(f.getName());
                            items.add(fileItem);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

                //sort file items
                Collections.sort(items, new Comparator<FileItem>() {
                    @Override
                    public int compare(FileItem fileItem, FileItem other) {
                        // Plain String.compareTo is case-sensitive, so "Zed" sorts before "alpha".
                        return fileItem.getName().compareTo(other.getName());
                    }
                });

                //add empty path
                FileItem fileItem = new FileItem();
                fileItem.setPath("");
                fileItem.setCount(0);
                fileItem.setType(3);
                fileItem.setName("");
                // Inserted after sorting so the blank type 3 entry stays at index 0 and is never
                // mixed in with the folder names.
                items.add(0, fileItem);

                //show the items if this is still the current folder, then notify adapter
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the user navigated again before this listing finished, the stale
                        // result is dropped and only the adapter is refreshed.
                        if (path.equals(currentPath)){
                            fileList.clear();
                            fileList.addAll(items);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_browser);
        setTitle(R.string.text6);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.files);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Browsing starts at the storage root, which is also the limit for going up.
        currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileList = new ArrayList<FileItem>();
        adapter = new FolderAdapter(FileBrowserActivity.this, fileList, new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onFileSelected(FileItem f) {
                //update current path
                currentPath = f.getPath();

                //reload files
                loadFiles();
            }

            // Going up cuts the path at its last slash, e.g. "/storage/emulated/0/Music" becomes
            // "/storage/emulated/0"; at rootPath the screen closes instead, so the user never
            // leaves storage.
            @Override
            public void onUpSelected(FileItem f) {
                //check if current path is root path
                if (currentPath.equals(rootPath)){
                    //finish this activity
                    finish();
                } else {
                    //go up to the parent folder
                    currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));

                    //reload files
                    loadFiles();
                }
            }
        });
        recyclerView.setAdapter(adapter);

        //load files
        loadFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The chosen folder goes back to the caller under the extra "selected_folder_path" with
        // RESULT_OK.
        if (id == R.id.select){
            //save action
            Intent intent = new Intent();
            intent.putExtra("selected_folder_path", currentPath);
            setResult(RESULT_OK, intent);
            finish();
            return false;
        } else if (id == android.R.id.home){
            //close activity
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }

        // Every branch returns false, including the two that handle the item.
        return false;
    }
}
