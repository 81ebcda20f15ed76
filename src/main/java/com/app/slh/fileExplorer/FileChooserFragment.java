/*
 * Lists folders and, unless only folders are wanted, files as well, from the app's local directory
 * or from Dropbox, and sends the chosen path back through the hosting activity. load fills
 * mEntries and the adapter in step, with any parent entry first and the sorted listing after it,
 * so a list position indexes mEntries directly. mCurrentPath and mInDropbox together say which
 * source and folder are shown, and the folder button returns exactly that. Dropbox listings run
 * through DbListFolderTask, which reports to a callback, while local listings are read at once
 * with File.listFiles.
 */
package com.app.slh.fileExplorer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.utility.DropboxUtil;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses local storage, or Dropbox when the app holds a Dropbox token, and returns the picked
 * folder (isDirectory) or file to the hosting activity as RESULT_OK with "filepath". A Dropbox pick
 * is "[DROPBOX]" plus its path ("[DROPBOX]" alone for the root); a Dropbox file also carries
 * "dbx_file_revision".
 */
public class FileChooserFragment extends Fragment {

    /**
     * One list row: the name shown, the path to open or return, whether it is a folder, and, for
     * Dropbox files only, the revision.
     */
    private static class Entry {
        String name;
        String path;
        boolean isFolder;
        String rev;

        Entry(String name, String path, boolean isFolder, String rev) {
            this.name = name;
            this.path = path;
            this.isFolder = isFolder;
            this.rev = rev;
        }
    }

    private boolean mIsDirectory;
    private boolean mSDCardOnly;
    /**
     * Set by the Dropbox button and cleared by doLoad; load reads it to choose the source.
     */
    private boolean mInDropbox = false;
    /**
     * In Dropbox this is the path without the DROPBOX prefix, empty at the root; locally it is a
     * file system path. It stays null until the first listing.
     */
    private String mCurrentPath;
    /**
     * Holds the same order as the items in mAdapter, so a clicked position indexes this list.
     */
    private final List<Entry> mEntries = new ArrayList<Entry>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;

    public static FileChooserFragment newInstance(boolean isDirectory, boolean sdCardOnly) {
        FileChooserFragment frag = new FileChooserFragment();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", isDirectory);
        args.putBoolean("sdCardOnly", sdCardOnly);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read each time the view is built, so the flags always come from the arguments set by
        // newInstance.
        mIsDirectory = getArguments().getBoolean("isDirectory");
        mSDCardOnly = getArguments().getBoolean("sdCardOnly");
        View view = inflater.inflate(R.layout.file_chooser, container, false);
        mPathView = (TextView) view.findViewById(R.id.current_path);

        ListView list = (ListView) view.findViewById(R.id.file_list);
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Folders, including the parent entry, open in place; files are returned at once.
                Entry entry = mEntries.get(position);
                if (entry.isFolder) {
                    load(entry.path);
                } else {
                    returnResult(entry.path, entry.rev);
                }
            }
        });

        View chooseFolder = view.findViewById(R.id.choose_folder);
        // The button appears only in folder mode; in file mode a choice is made by tapping a file.
        chooseFolder.setVisibility(mIsDirectory ? View.VISIBLE : View.GONE);
        chooseFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored before the first listing; in Dropbox the DROPBOX prefix is added, so the
                // folder /songs returns the prefix followed by /songs.
                if (mCurrentPath != null) {
                    returnResult(mInDropbox ? DropboxUtil.DROPBOX + mCurrentPath : mCurrentPath, null);
                }
            }
        });

        view.findViewById(R.id.source_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLoad();
            }
        });
        View dropbox = view.findViewById(R.id.source_dropbox);
        // Dropbox is offered only when not limited to the SD card and Dropbox is linked.
        final String token = MyApplication.getAccessToken(getActivity());
        dropbox.setVisibility(!mSDCardOnly && token != null ? View.VISIBLE : View.GONE);
        dropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client must exist and mInDropbox must be true before load runs, because load
                // takes the Dropbox branch and asks DropboxClientFactory for the client.
                DropboxClientFactory.init(token);
                mInDropbox = true;
                // The empty path is the Dropbox root.
                load("");
            }
        });

        // FileChooserActivity calls doLoad only after it was asked for the permission, so the
        // listing starts here when the permission is already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            doLoad();
        }
        return view;
    }

    /**
     * Lists the root of local storage.
     */
    void doLoad() {
        // Clearing the flag makes load read the local file system again.
        mInDropbox = false;
        load(MyApplication.getSetlistHelperDirectory(getActivity()));
    }

    private void load(String path) {
        // Both lists are emptied before loading; the Dropbox callback fills them later, so the old
        // listing disappears while the request runs.
        mCurrentPath = path;
        mEntries.clear();
        mAdapter.clear();
        if (mInDropbox) {
            mPathView.setText(DropboxUtil.DROPBOX + path);
            new DbListFolderTask(DropboxClientFactory.getClient(), new DbListFolderTask.Callback() {
                @Override
                public void onDataLoaded(List<Metadata> result) {
                    // The root has no parent entry; otherwise the parent is the path up to the
                    // last slash, so /songs/live gives /songs and /songs gives the empty root
                    // path.
                    if (!mCurrentPath.isEmpty()) {
                        mEntries.add(new Entry(getString(R.string.parent_folder),
                                mCurrentPath.substring(0, mCurrentPath.lastIndexOf('/')), true, null));
                    }
                    List<Entry> entries = new ArrayList<Entry>();
                    for (Metadata item : result) {
                        if (item instanceof FolderMetadata) {
                            entries.add(new Entry(item.getName(), item.getPathLower(), true, null));
                        } else if (item instanceof FileMetadata && !mIsDirectory) {
                            entries.add(new Entry(item.getName(), DropboxUtil.DROPBOX + item.getPathLower(),
                                    false, ((FileMetadata) item).getRev()));
                        }
                    }
                    show(entries);
                }

                @Override
                public void onError(Exception e) {
                    // The parent entry is added only on success, so a failed listing leaves the
                    // list empty and the source buttons are the way out.
                    Log.e(getClass().toString(), "Dropbox listing failed", e);
                    show(new ArrayList<Entry>());
                }
            }).execute(path);
            return;
        }

        mPathView.setText(path);
        // If the folder is missing or unreadable, listFiles gives null and the list holds at most
        // the parent entry.
        File dir = new File(path);
        File parent = dir.getParentFile();
        // The app directory itself gets no parent entry, and neither does a folder whose parent is
        // null.
        if (!path.equals(MyApplication.getSetlistHelperDirectory(getActivity())) && parent != null) {
            mEntries.add(new Entry(getString(R.string.parent_folder), parent.getAbsolutePath(), true, null));
        }
        List<Entry> entries = new ArrayList<Entry>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // In folder mode only directories are listed; otherwise files are listed too.
                if (file.isDirectory() || !mIsDirectory) {
                    entries.add(new Entry(file.getName(), file.getAbsolutePath(), file.isDirectory(), null));
                }
            }
        }
        show(entries);
    }

    /**
     * Folders first, then files, each alphabetically.
     */
    private void show(List<Entry> entries) {
        // Only the new listing is sorted, not mEntries, so a parent entry added earlier stays on
        // top.
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // Folders come before files, and within each group names compare ignoring case;
                // for example, folders b and a plus the file A.txt show as a/, b/, A.txt.
                if (a.isFolder != b.isFolder) {
                    return a.isFolder ? -1 : 1;
                }
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        mEntries.addAll(entries);
        // The adapter is rebuilt from the whole of mEntries so that its positions stay aligned
        // with that list.
        mAdapter.clear();
        for (Entry entry : mEntries) {
            // Folders get a trailing slash, except the parent entry, which is recognized by its
            // name.
            mAdapter.add(entry.isFolder && !entry.name.equals(getString(R.string.parent_folder))
                    ? entry.name + "/" : entry.name);
        }
    }

    /**
     * Sends the path as RESULT_OK, with the revision when one is given, and closes the hosting
     * activity; only Dropbox file picks carry a revision.
     */
    private void returnResult(String path, String rev) {
        Intent result = new Intent();
        result.putExtra("filepath", path);
        if (rev != null) {
            result.putExtra("dbx_file_revision", rev);
        }
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }
}
