/*
 * Lists photo folders from AlbumBean entries, one row per folder showing its first photo, its name
 * and its photo count. getView reuses rows through a tag-held ViewHolder and loads the thumbnail
 * with Glide. A folder whose absolute path equals the external storage root is labelled with the
 * all_photo string instead of its own name.
 */
package com.velvara.technology.easyforall.Guard.Adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvara.technology.easyforall.Guard.Beans.AlbumBean;
import com.velvara.technology.easyforall.R;

import java.io.File;
import java.util.ArrayList;

/**
 *相册名称列表适配器
 */

public class AlbumNameListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AlbumBean> albumNameList = new ArrayList<>();

	public AlbumNameListAdapter(Context context, ArrayList<AlbumBean> list) {
		mContext = context;
		albumNameList = list;
	}

	@Override
	public int getCount() {
		return albumNameList.size();
	}

	@Override
	public Object getItem(int i) {
		return albumNameList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		ViewHolder viewHolder;
		// Inflate and tag a new row only when no recycled view is given; otherwise reuse the
		// stored holder.
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.item_album_name,viewGroup,false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}

		AlbumBean album = albumNameList.get(i);
		//加载该文件夹的第一张图
		Glide.with(mContext.getApplicationContext()).load(album.getFirstPhotoPath()).into(viewHolder.mAlbumPhoto);

		File file = new File(album.getPath());
		//外部存储根目录显示为“全部照片”，其他文件夹显示文件夹名
		
		if(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
			viewHolder.mAlbumName.setText(R.string.all_photo);
		}else{
			// getName gives the last path segment, e.g. /storage/emulated/0/DCIM/Camera shows as
			// Camera.
			viewHolder.mAlbumName.setText(file.getName());
		}
		// Concatenating with "" turns the count into text; an int passed directly would select the
		// resource-ID overload of setText.
		viewHolder.mAlbumSize.setText(album.getCount() + "");
		return view;
	}

	class ViewHolder{
		public TextView mAlbumName;
		public ImageView mAlbumPhoto;
		public TextView mAlbumSize;
		public ViewHolder(View view){
			mAlbumSize = (TextView)view.findViewById(R.id.album_size);
			mAlbumName = (TextView)view.findViewById(R.id.album_name);
			mAlbumPhoto = (ImageView)view.findViewById(R.id.album_photo);
		}
	}

}
