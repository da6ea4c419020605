/*
 * Backs a four-column photo grid where each entry of a list of file path strings becomes one
 * square image cell. The constructor measures the display width once and divides it by four, so
 * every cell is a quarter of the screen wide. getView reuses row views through a tag-held
 * ViewHolder, resets the image size, then has Glide load the file scaled to that size. refreshData
 * swaps in a new list and asks the attached view to redraw.
 */
package com.velvara.technology.easyforall.Guard.Adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvara.technology.easyforall.R;

import java.io.File;
import java.util.ArrayList;

/**
 *相册适配器
 */

public class AlbumAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> photoList = new ArrayList<>();
	private final int NUM_COLUMNS = 4; //相册每行显示四个
	private int itemWidth;
	private int itemHeight;

	public AlbumAdapter(Context context, ArrayList<String> list) {
		mContext = context;
		// Only the reference is kept, so later changes to the caller's list show up on the next
		// redraw.
		photoList = list;

		//初始化图片的宽高
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(outMetrics);
		// Integer division drops the remainder, e.g. 1082 px / 4 = 270 px per cell.
		itemWidth = outMetrics.widthPixels / NUM_COLUMNS;
		itemHeight = itemWidth;
	}

	@Override
	public int getCount() {
		return photoList.size();
	}

	@Override
	public Object getItem(int i) {
		return photoList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A null view means there is nothing to recycle, so the layout is inflated and its holder
		// stored as the tag that the else branch reads back.
		if(view == null){
			view = LayoutInflater.from(mContext).inflate(R.layout.item_photo,viewGroup,false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}

		//重置图片宽高，N行4列 holder.mPhoto.getLayoutParams()获取所填充的控件的布局参数
		LinearLayout.LayoutParams photoLayoutParams = (LinearLayout.LayoutParams) viewHolder.mPhoto.getLayoutParams();
		photoLayoutParams.width = itemWidth;
		photoLayoutParams.height = itemHeight;
		viewHolder.mPhoto.setLayoutParams(photoLayoutParams);

		//加载图片
		File file = new File(photoList.get(i));
		// override decodes at cell size, RESULT caches that resized image on disk, and the
		// placeholder shows while loading.
		Glide.with(mContext.getApplicationContext()).load(file).diskCacheStrategy(DiskCacheStrategy.RESULT)
				.override(itemWidth, itemHeight).placeholder(R.drawable.drawable_light).into(viewHolder.mPhoto);
		return view;
	}

	/*刷新数据*/
	public void refreshData(ArrayList<String> list){
		photoList = list;
		notifyDataSetChanged();
	}

	/*返回相册所有图片数据*/
	public ArrayList<String> getData(){
		// Returns the same list object the adapter displays, not a copy.
		return photoList;
	}

	/*相册图片Item*/
	private class ViewHolder{
		private ImageView mPhoto;

		public ViewHolder(View view){
			mPhoto = (ImageView) view.findViewById(R.id.photo);
		}
	}

}
