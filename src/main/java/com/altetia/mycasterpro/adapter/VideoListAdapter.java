/*
 * Binds saved video records to list-view rows using the same holder pattern as the chat list. A
 * row is inflated only when no view is recycled, and its children are cached in a holder stored as
 * the tag. Each bind writes the record's date, resolution, duration and size strings. It also sets
 * a cover image: a micro-size frame decoded from the file at the record's path, or the app icon
 * when decoding yields null.
 */
package com.altetia.mycasterpro.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.model.RecordedVideo;
import com.altetia.mycasterpro.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A custom adapter for viewing our saved videos
 */
public class VideoListAdapter extends BaseAdapter {

    private WeakReference<LayoutInflater> inflaterRef;
    private List<RecordedVideo> items;
    private Context context;

    public VideoListAdapter(Context context, List<RecordedVideo> items) {
        super();
        this.inflaterRef = new WeakReference<>(LayoutInflater.from(context));
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Holds a row's child views; it is attached as the tag at inflation so reused rows skip the
     * lookups.
     */
    static class VideoViewHolder{
        ImageView cover;
        TextView title;
        TextView duration;
        TextView size;
        TextView resolution;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change if items are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoViewHolder holder;

        if(convertView == null) {
            convertView = inflaterRef.get().inflate(R.layout.lv_row_video, null);
            holder = new VideoViewHolder();
            holder.cover            = convertView.findViewById(R.id.img_cover);
            holder.title            = convertView.findViewById(R.id.tv_title);
            holder.resolution       = convertView.findViewById(R.id.tv_resolution);
            holder.duration         = convertView.findViewById(R.id.tv_duration);
            holder.size             = convertView.findViewById(R.id.tv_size);
            convertView.setTag(holder);
        }else{
            holder = (VideoViewHolder) convertView.getTag();
        }

        RecordedVideo video = items.get(position);
        // The title view shows the recording's date string.
        holder.title.setText(video.getDate());
        holder.resolution.setText(video.getResolution());
        holder.duration.setText(video.getDuration());
        holder.size.setText(video.getSize());

        // A thumbnail is decoded from the path each time
        // the row is bound, with no caching here.
        Bitmap coverImage = ThumbnailUtils.createVideoThumbnail(video.getPath(),
                MediaStore.Images.Thumbnails.MICRO_KIND);

        // createVideoThumbnail returns null when the file cannot be read or decoded; setting the
        // icon also replaces a bitmap left from a row's previous item.
        if(coverImage != null){
            holder.cover.setImageBitmap(coverImage);
        }else{
            holder.cover.setImageDrawable(UiUtils.getDrawable(R.mipmap.ic_app, context));
        }



        return convertView;
    }
}
