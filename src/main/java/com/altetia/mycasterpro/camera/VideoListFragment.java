/*
 * Lists the device's videos whose media-store path holds a given folder segment, and opens a
 * tapped one in an external viewer. Loads start in three places: onResume, a granted storage
 * permission and a swipe-to-refresh. Each goes through reloadVideos, which queries the media
 * store, builds a fresh adapter and switches the loading and empty views. The videos list is
 * shared between that reload and onItemClick, which maps a row position back to its file path.
 * Every query runs synchronously on the main thread.
 */
package com.altetia.mycasterpro.camera;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.adapter.VideoListAdapter;
import com.altetia.mycasterpro.model.RecordedVideo;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.FileSizeUtils;
import com.altetia.mycasterpro.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * One static instance handed out by getInstance and created on its first call; onDestroy does
     * not clear it, so later calls return the same object.
     */
    public static VideoListFragment instance;
    private ViewGroup rootView;
    private ListView listView;
    private List<RecordedVideo> videos;
    private SwipeRefreshLayout refreshLayout;
    private VideoListAdapter adapter = null;
    /**
     * Flips on each onResume, so that only every other resume reloads the list.
     */
    private boolean loaded = false;

    public VideoListFragment() {
    }

    public static VideoListFragment getInstance() {
        if (instance == null) {
            instance = new VideoListFragment();
        }
        return instance;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is made before any view exists, which is why the grant callback checks
        // listView before reloading.
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:

                int grantResult = grantResults[0];
                // The first load ran before the grant and found nothing, so the list is read again.
                if (grantResult == PackageManager.PERMISSION_GRANTED && listView != null) {
                    reloadVideos();
                }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The root view is inflated once and kept, so a re-created view shows the same
            // hierarchy; bindViews still runs each time and looks up the children and sets the
            // listeners again.
            rootView = (ViewGroup) inflater.inflate(R.layout.listview, null);
        }

        bindViews(rootView);

        return rootView;
    }

    private void bindViews(ViewGroup view) {

        listView = view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }

        // Lookup the swipe container view

        refreshLayout = view.findViewById(R.id.swiperefresh);

        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
             @Override
             public void onRefresh() {
                 // The reload runs synchronously on the UI thread, so the spinner is cleared only
                 // after the new list is in place.
                 getActivity().runOnUiThread(new Runnable() {
                      @Override

                      public void run() {
                          reloadVideos();
                          refreshLayout.setRefreshing(false);

                      }
                  });
             }
         });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean enable = false;
                // Swipe-to-refresh is allowed only at the very top of the list, so a downward drag
                // elsewhere scrolls instead; first position 0 with a child top of 0 enables it, a
                // top of -12 disables it, and an empty list with no children keeps it disabled.
                if (listView != null && listView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                refreshLayout.setEnabled(enable);

            }
        });
            }

    @Override
    public void onItemClick(AdapterView<?> listView, final View clickedView, int position, long id) {
        // The path is the file path set in queryVideos. A bare path has no scheme, so
        // a viewer could not open it: the video is handed over by its media-store address.
        String path = videos.get(position).getPath();
        // The parsed path stays as the fallback when the media store has no row for that file.
        Uri uri = Uri.parse(path);
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column 0 is _ID, the only column requested, and it is appended to the collection
                // address to form the item's address.
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The type is always given as video/mp4, whatever the file's real format.
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onResume() {
        super.onResume();
        // Trace: the first resume loads and sets loaded to true; the second only resets it to
        // false; the third loads again.
        if (loaded) {
            loaded = false;
        } else {
            // The loading state is shown on the list's parent before the blocking reload, and
            // reloadVideos hides it again.
            UiUtils.setLoadingVisible((View) listView.getParent(), true);
            reloadVideos();
            loaded = true;
        }

    }

    private void reloadVideos() {
        videos = queryVideos("myCasterLiveStream");
        updateAdapter();
        UiUtils.setLoadingVisible((View) listView.getParent(), false);
    }

    private void updateAdapter() {
        // A new adapter replaces the old one on every reload instead of the old one being updated
        // in place.
        adapter = new VideoListAdapter(getActivity(), videos);
        listView.setAdapter(adapter);
        // An empty result switches the root view to the error state with the no-videos message;
        // any videos clear that state.
        if (videos.size() == 0) {
            UiUtils.setErrorState(rootView, true, UiUtils.getString3(R.string.setting_no_videos, getActivity()));

        } else {
            UiUtils.setErrorState(rootView, false, UiUtils.getString3(R.string.setting_no_videos, getActivity()));

        }
    }

    void requestStoragePermission() {
         // Below Android 6.0 storage permission is granted at install, so only newer versions
         // check and ask at runtime.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

             if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
                     PackageManager.PERMISSION_GRANTED) {
                 // Request code 1 is the value checked in onRequestPermissionsResult, which is
                 // called only for a request made through the fragment.
                 requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }


    /**
     * Builds one RecordedVideo per video. The LIKE argument is "%/" + folderName + "%", so
     * "myCasterLiveStream" matches any path with a "/myCasterLiveStream" segment, such as
     * ".../myCasterLiveStream/clip.mp4". Ties on DATE_TAKEN are ordered by _ID, newest first.
     */
    private List<RecordedVideo> queryVideos(String folderName) {
        Log.d("VideoListFragment", "getListVideo: " + folderName);
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        List<RecordedVideo> result = new ArrayList<>();
        String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};


        String mSelectionClause = MediaStore.Video.Media.DATA + " like?";
        String[] mSelectionArgs = {"%/" + folderName + "%"};

        try {
            // A null projection returns every column, which is what lets the loop read the display
            // name and size as well.
            cursor = getActivity().getContentResolver().query(queryUri,
                    null,
                    mSelectionClause,
                    mSelectionArgs,
                    MediaStore.Video.Media.DATE_TAKEN + " DESC" + "," + MediaStore.Video.Media._ID + " DESC");
            // With no cursor or no matching rows the loop is skipped and an empty list comes back.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    String resolution = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
                    // Size is stored already formatted as text, and date and duration are
                    // formatted the same way below, so RecordedVideo holds display strings only.
                    String size = FileSizeUtils.formatFileSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
                    long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    // Rows without a resolution are skipped.
                    if (resolution != null) {
                        RecordedVideo video = new RecordedVideo();
                        video.setResolution(resolution);
                        video.setName(name);
                        video.setSize(size);
                        video.setPath(path);
                        video.setDate(AppUtils.formatDateTime(date));
                        result.add(video);
                        video.setDuration(AppUtils.formatDuration(duration));
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Clearing the reference makes a permission result that arrives after destroy skip the
        // reload.
        listView = null;
    }
}
