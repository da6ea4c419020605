/*
 * Lets the user pick a JPEG or PNG photo from external storage and returns its path to the caller.
 * onCreate runs initView and initData. initData either loads at once or waits for the read-storage
 * permission, closing the screen if it is refused. Loading starts a media scan of the storage
 * root; when the scan completes, a worker thread queries MediaStore and builds the album list and
 * the full photo list, then hands both to mHandler. mHandler swaps the albumBeanList and photoList
 * fields and refreshes the grid. Tapping the album label opens a popup of albums that refills the
 * grid, and tapping a photo finishes with RESULT_OK.
 */
package com.velvara.technology.easyforall.Guard;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvara.technology.easyforall.Base.BaseActivity;
import com.velvara.technology.easyforall.Guard.Adapter.AlbumAdapter;
import com.velvara.technology.easyforall.Guard.Adapter.AlbumNameListAdapter;
import com.velvara.technology.easyforall.Guard.Beans.AlbumBean;
import com.velvara.technology.easyforall.R;
import com.velvara.technology.easyforall.Utils.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 本地相册列表
 */
public class LocalPhotoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LocalPhotoActivity";
    /**
     * Message code the worker thread uses to deliver its results; mHandler ignores any other what
     * value.
     */
    private static final int REFRESH_DATA = 1;
    private GridView mAlbumPhoto;
    private TextView mAlbumName;
    private ImageView mBack;
    private ProgressBar mLoading;
    private View mShader;
    private TextView mTitle;
    private LinearLayout mBottomLayout;

    private ContentResolver mContentResolver;
    private AlbumAdapter albumAdapter;
    private PopupWindow bottomPopupWindow;

    /**
     * Replaced wholesale by mHandler after a scan; index 0 is the all-photos entry whose path is
     * the storage root. It is empty until the first scan finishes, so a popup opened earlier lists
     * no albums.
     */
    private ArrayList<AlbumBean> albumBeanList = new ArrayList<>();
    /**
     * Every in-root photo path from the last scan; handleAlbumNameItemClick hands this same list
     * back to the grid when the all-photos entry is chosen.
     */
    private ArrayList<String> photoList = new ArrayList<>();

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the read-storage request.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_photo);

        // initView must run first, because initData sets the adapter on mAlbumPhoto and the text
        // on mAlbumName found there.
        initView();
        initData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int option = decor.getSystemUiVisibility();
            // OR keeps the existing UI flags while adding the light status bar flag, which gives
            // dark status bar icons on API 23 and above.
            option = option | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(option);
        }
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.album_title);
        mAlbumPhoto = (GridView) findViewById(R.id.album);
        mAlbumName = (TextView) findViewById(R.id.album_name);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        // The posted runnable runs after layout, so getHeight returns the measured height. mShader
        // is assigned only below, but it is set by the time the runnable runs because the runnable
        // executes after initView returns.
        mBottomLayout.post(new Runnable() {
            @Override
            public void run() {
                // Lifts the grid and the shade by the bottom bar's height so the bar covers
                // neither. The casts require the grid to sit in a RelativeLayout and the shade in
                // a FrameLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAlbumPhoto.getLayoutParams();
                lp.bottomMargin = mBottomLayout.getHeight();
                mAlbumPhoto.setLayoutParams(lp);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mShader.getLayoutParams();
                layoutParams.bottomMargin = mBottomLayout.getHeight();
                mShader.setLayoutParams(layoutParams);
            }
        });
        mShader = findViewById(R.id.shade);
        mBack = (ImageView) findViewById(R.id.back);

        mAlbumName.setOnClickListener(this);
        mBack.setOnClickListener(this);
        // One listener serves both the grid and the popup's album list, telling them apart by
        // parent id.
        mAlbumPhoto.setOnItemClickListener(itemClickListener);
    }

    private void initData() {
        // The adapter starts on the empty initial list; later contents arrive through refreshData.
        albumAdapter = new AlbumAdapter(this, photoList);
        mAlbumPhoto.setAdapter(albumAdapter);
        mContentResolver = this.getContentResolver();
        // request permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Loading is deferred until onRequestPermissionsResult; the progress bar stays visible
            // meanwhile.
            ActivityCompat.requestPermissions(this,
                            new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                            REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            getImages();
        }
        mAlbumName.setText(R.string.all_photo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // No permission, finish
        if(requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
            // Any outcome other than a grant for this request closes the screen.
            // the arrays are empty when the request was interrupted
            if(grantResults.length > 0 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first entry is checked because this request names a single permission.
                getImages();
            } else {
                finish();
            }
        }
    }

    /**
     * Find all photo files
     */
    private void getImages() {
        // Asks the system to rescan the storage root. The photo query below starts only from
        // scanFile's completion callback, so the grid stays empty until that callback fires.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(Environment.getExternalStorageDirectory())));

        MediaScannerConnection.scanFile(LocalPhotoActivity.this,
                new String[]{ Environment.getExternalStorageDirectory().getAbsolutePath() },
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "onScanCompleted: " + path);
                        // The MediaStore query and the per-folder disk listings run on a new
                        // thread rather than inside the scan callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // These locals shadow the fields and are filled entirely here. The
                                // activity sees them only through mHandler, so it never holds a
                                // half-built list.
                                ArrayList<AlbumBean> albumBeanList = new ArrayList<AlbumBean>();
                                ArrayList<String> allPhotoList = new ArrayList<String>();
                                // Added first so the all-photos entry is index 0; its count is
                                // filled in after the loop.
                                AlbumBean allFile = new AlbumBean();
                                albumBeanList.add(allFile);
                                allFile.setPath(Environment.getExternalStorageDirectory().getAbsolutePath());
                                int allFileSize = 0;
                                AlbumBean albumBean = new AlbumBean();
                                // Folders already turned into albums, so each parent folder yields
                                // exactly one AlbumBean.
                                HashSet<String> mPaths = new HashSet<String>();
                                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                // Selects rows whose MIME type is image/jpeg or image/png,
                                // ascending by DATE_MODIFIED. allPhotoList is therefore
                                // oldest-first, and each album's first photo is its oldest
                                // matching row.
                                Cursor cursor = mContentResolver.query(
                                        mImageUri,
                                        null,
                                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                                        new String[]{"image/jpeg", "image/png"},
                                        MediaStore.Images.Media.DATE_MODIFIED);
                                if(cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                            File file = new File(path);
                                            String parentFile = file.getParent();
                                            // Only files under the storage root are kept. With
                                            // root R, a row R/DCIM/a.jpg has parent R/DCIM and
                                            // passes; a row on another volume is skipped and
                                            // counted nowhere.
                                            if (parentFile.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                                allFileSize++;
                                                allPhotoList.add(file.getAbsolutePath());
                                                if (!mPaths.contains(parentFile)) {
                                                    mPaths.add(parentFile);
                                                    albumBean = new AlbumBean();
                                                    albumBean.setPath(parentFile);
                                                    // An album's count comes from listing the folder on
                                                    // disk, not from the query. It matches names
                                                    // containing .jpg, .png or .jpeg anywhere and
                                                    // case-sensitively, so "a.jpg.bak" counts while
                                                    // "A.JPG" does not.
                                                    File[] files = file.getParentFile().listFiles(new FileFilter() {
                                                        @Override
                                                        public boolean accept(File pathname) {
                                                            return pathname.getName().contains(".jpg")
                                                                    || pathname.getName().contains(".png")
                                                                    || pathname.getName().contains(".jpeg");
                                                        }
                                                    });
                                                    // listFiles gives null when the folder cannot be
                                                    // listed; that album then shows 0.
                                                    albumBean.setCount(files == null ? 0 : files.length);
                                                    albumBean.setFirstPhotoPath(path);
                                                    albumBeanList.add(albumBean);
                                                }
                                            }
                                            LogUtil.d(TAG, "path: " + path);
                                        } while (cursor.moveToNext());
                                    }
                                    cursor.close();
                                }
                                // The all-photos count equals the number of in-root rows, which is
                                // also allPhotoList's size.
                                allFile.setCount(allFileSize);
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("data", albumBeanList);
                                bundle.putStringArrayList("photo_list", allPhotoList);
                                // Results travel in a Bundle because mHandler processes them on
                                // the main thread.
                                Message msg = mHandler.obtainMessage();
                                msg.setData(bundle);
                                msg.what = REFRESH_DATA;
                                mHandler.sendMessage(msg);
                            }
                        }).start();
                    }
                });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from any other view id fall through and do nothing.
        switch (id) {
            case R.id.back:
                finish();
                break;
            case R.id.album_name:
                showAlbumNameWindow();
                break;

        }
    }

    /**
     * show the photo group window
     */
    private void showAlbumNameWindow() {
        // The popup is rebuilt on every show, so it always reflects the current albumBeanList.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_album_name, null, false);
        initAlbumNameView(view);
        bottomPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ColorDrawable colorDrawable = new ColorDrawable(0x4d000000);
        bottomPopupWindow.setBackgroundDrawable(colorDrawable);
        bottomPopupWindow.setFocusable(true);
        bottomPopupWindow.setOutsideTouchable(true);
        // The shade dims the grid while the popup is up; onDismiss hides it again.
        mShader.setVisibility(View.VISIBLE);
        bottomPopupWindow.setAnimationStyle(R.style.bottompopuwindow_anim_style);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // With Gravity.BOTTOM the y offset is measured up from the screen bottom. Example: real
        // height 2000, bar bottom 1800 inside the content, visible frame top 60, bar height 100
        // gives 2000-1800-60+100 = 240. The bar's bottom sits at screen y 1860, so the popup's
        // bottom lands at y 1760, the bar's top edge.
        bottomPopupWindow.showAtLocation(mAlbumName, Gravity.BOTTOM, 0, (displayMetrics.heightPixels - mBottomLayout.getBottom() - rectangle.top) + mBottomLayout.getHeight());
        bottomPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mShader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * init the photo group view
     *
     * @param view layout
     */
    private void initAlbumNameView(View view) {
        ListView albumNameList = (ListView) view.findViewById(R.id.album_name_list);
        // The adapter is given the albumBeanList reference held at this moment, so popup positions
        // index that list.
        AlbumNameListAdapter adapter = new AlbumNameListAdapter(this, albumBeanList);
        albumNameList.setAdapter(adapter);
        albumNameList.setOnItemClickListener(itemClickListener);
    }

    // item clicked
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int pid = parent.getId();
            switch (pid) {
                case R.id.album:
                    // Reads the adapter's current list, so the position matches what the grid
                    // shows: all photos or one folder.
                    ArrayList<String> data = albumAdapter.getData();
                    LocalPhotoActivity.this.handleAlbumItemClick(data.get(position));
                    break;
                case R.id.album_name_list:
                    // The position indexes albumBeanList as it was when the popup was built, since
                    // initAlbumNameView reads the field on every show.
                    handleAlbumNameItemClick(albumBeanList.get(position).getPath());
                    // Dismissing fires onDismiss, which hides the shade.
                    LocalPhotoActivity.this.bottomPopupWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * The caller receives the chosen path under the "photo_path" extra.
     */
    private void handleAlbumItemClick(String photoPath) {
        Intent data = new Intent();
        data.putExtra("photo_path", photoPath);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * key is an album path; the storage root path identifies the all-photos entry.
     */
    private void handleAlbumNameItemClick(String key) {
        File file = new File(key);
        ArrayList<String> filePaths = new ArrayList<>();
        if (file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            mAlbumName.setText(R.string.all_photo);
            // Reuses the list from the last scan instead of re-listing the root.
            filePaths = photoList;
        } else {
            mAlbumName.setText(file.getName());
            // A folder album is re-listed from disk at click time with the same name filter as its
            // count. The order is whatever listFiles returns, not by date.
            File[] files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().contains(".jpg") || pathname.getName().contains(".png")
                            || pathname.getName().contains(".jpeg");
                }
            });
            // listFiles returns null if the path is not a readable directory; the album is then empty.
            for (int i = 0; files != null && i < files.length; i++) {
                filePaths.add(files[i].getAbsolutePath());
            }
        }
        albumAdapter.refreshData(filePaths);
    }


    /**
     * Created on the main thread during activity construction, so handleMessage runs there and can
     * touch views and fields.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_DATA:
                    // The fields are replaced, not merged; popups opened afterward show the new
                    // albums.
                    albumBeanList = msg.getData().getParcelableArrayList("data");
                    photoList = msg.getData().getStringArrayList("photo_list");
                    LogUtil.d(TAG, "albumBeanList size: " + albumBeanList.size());
                    albumAdapter.refreshData(photoList);
                    // The only place the loading indicator is hidden, so it remains visible until
                    // a scan result arrives.
                    mLoading.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };
}
