/*
 * Shows a list of PictureDTOs as 200-pixel square, centre-cropped thumbnails in a GridView.
 * getView reloads each image from the public file named by the picture's directory and name,
 * through ApplicationFileDAO.
 */
package com.welvatix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.welvatix.dao.ApplicationFileDAO;
import com.welvatix.dao.IFileDAO;
import com.welvatix.dto.PictureDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over a specimen's pictures, each shown as the image in its file.
 */
public class SpecimenImageAdapter extends BaseAdapter {

	private Context context;
	private IFileDAO fileDAO;
	private List<PictureDTO> pictureList = new ArrayList<PictureDTO>();

	public SpecimenImageAdapter(Context context) {
		this.context = context;
		fileDAO = new ApplicationFileDAO(context);
	}

	public void setPictureList(List<PictureDTO> pictureList) {
		// Keeps the caller's list itself, so later changes to that list change what the grid sees.
		this.pictureList = pictureList;
	}

	@Override
	public int getCount() {
		return pictureList.size();
	}

	@Override
	public Object getItem(int position) {
		return pictureList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return pictureList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view already has its size and crop; only new views are configured.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(200, 200));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		PictureDTO picture = pictureList.get(position);
		try {
			// The bitmap is loaded on every call on the UI thread; a failure leaves a recycled
			// view showing its previous image.
			imageView.setImageBitmap(fileDAO.loadPublicBitmap(new File(picture.getDirectory(), picture.getPictureName())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageView;
	}
}
