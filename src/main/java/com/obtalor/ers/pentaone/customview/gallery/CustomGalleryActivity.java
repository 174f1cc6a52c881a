package com.obtalor.ers.pentaone.customview.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.obtalor.ers.pentaone.R;
import com.obtalor.ers.pentaone.TalrifenActivityExt;
import com.obtalor.ers.pentaone.utils.LogUtil;

import java.util.ArrayList;

/**
 * Picks images from the device's MediaStore by file path. With extra "type" = "Gallery" one tap
 * picks a single image; any other type lets several be checked and sent with the button. The
 * choice goes to TalrifenActivityExt.setPhotoList with extra "resultList"
 * (ArrayList&lt;CustomGalleryItem&gt;) and "isPhotoChanged" as it was passed in. setPhotoList
 * closes this screen through finishActivity() once it has sent the result.
 */
public class CustomGalleryActivity extends Activity {

	private static final String TAG = CustomGalleryActivity.class.getName();
	private static final int THUMB_PX = 256;
	private static final int SELECTED_COLOR = 0xFF1E88E5;

	/** The running gallery, which TalrifenActivityExt closes after it has sent the result. */
	public static Context customGalleryActivityContext = null;

	private final ArrayList<CustomGalleryItem> items = new ArrayList<>();
	private final ArrayList<CustomGalleryItem> selected = new ArrayList<>();
	private boolean singlePick = false;
	private boolean isPhotoChanged = false;
	private boolean delivered = false;

	private GridView grid;
	private GalleryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_gallery);
		customGalleryActivityContext = this;

		singlePick = "Gallery".equals(getIntent().getStringExtra("type"));
		isPhotoChanged = getIntent().getBooleanExtra("isPhotoChanged", false);

		loadImages();

		grid = findViewById(R.id.gallery_grid);
		adapter = new GalleryAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));

		Button ok = findViewById(R.id.btn_gallery_ok);
		if (singlePick) {
			ok.setVisibility(View.GONE);
		} else {
			ok.setOnClickListener(v -> {
				if (!selected.isEmpty()) {
					deliver(new ArrayList<>(selected));
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		if (customGalleryActivityContext == this) {
			customGalleryActivityContext = null;
		}
		super.onDestroy();
	}

	/** Closes this screen; callable from any thread. */
	public void finishActivity() {
		runOnUiThread(this::finish);
	}

	@SuppressWarnings("deprecation")
	private void loadImages() {
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
			if (cursor == null) {
				return;
			}
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataIndex);
				if (path != null && !path.isEmpty()) {
					items.add(new CustomGalleryItem(path));
				}
			}
		} catch (SecurityException e) {
			LogUtil.d(TAG, "###loadImages SecurityException : " + e.getMessage());
		}
		LogUtil.d(TAG, "###images : " + items.size());
	}

	private void onItemClick(int position) {
		if (delivered) {
			return;
		}
		CustomGalleryItem item = items.get(position);
		if (singlePick) {
			ArrayList<CustomGalleryItem> one = new ArrayList<>();
			one.add(item);
			deliver(one);
		} else {
			if (!selected.remove(item)) {
				selected.add(item);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private void deliver(ArrayList<CustomGalleryItem> resultList) {
		if (delivered) {
			return;
		}
		delivered = true;
		Intent data = new Intent();
		data.putExtra("resultList", resultList);
		data.putExtra("isPhotoChanged", isPhotoChanged);
		setResult(RESULT_OK, data);

		if (TalrifenActivityExt.TalrifenActivityExtContext instanceof TalrifenActivityExt) {
			((TalrifenActivityExt) TalrifenActivityExt.TalrifenActivityExtContext).setPhotoList(data);
		} else {
			finish();
		}
	}

	private Bitmap decodeThumb(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMB_PX && options.outHeight / (sample * 2) >= THUMB_PX) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView) convertView;
			if (view == null) {
				view = new ImageView(CustomGalleryActivity.this);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int pad = Math.round(4 * getResources().getDisplayMetrics().density);
				view.setPadding(pad, pad, pad, pad);
			}
			int size = grid.getColumnWidth() > 0 ? grid.getColumnWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));

			CustomGalleryItem item = items.get(position);
			boolean isSelected = selected.contains(item);
			view.setBackgroundColor(isSelected ? SELECTED_COLOR : 0);
			view.setAlpha(isSelected ? 0.6f : 1f);
			view.setImageBitmap(decodeThumb(item.getPath()));
			return view;
		}
	}
}
