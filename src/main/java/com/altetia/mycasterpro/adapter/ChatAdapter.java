/*
 * Binds a list of chat messages to list-view rows. getCount and getItem read the stored list
 * directly, with no copy, so changes to it show in later queries. getView inflates a row once,
 * caches its child views in a holder kept as the view's tag, then fills the row from the message
 * at that position. Each bind also tints the row background with the message colour and starts a
 * BitmapLoadTask that loads the avatar URL into the thumbnail.
 */
package com.altetia.mycasterpro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.model.ChatMessage;
import com.altetia.mycasterpro.youtube.BitmapLoadTask;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A custom adapter for viewing our chat
 */
public class ChatAdapter extends BaseAdapter {

    private WeakReference<LayoutInflater> inflaterRef;
    private List<ChatMessage> messages;
    private Context context;

    public ChatAdapter(Context context, List<ChatMessage> messages) {
        super();
        this.inflaterRef = new WeakReference<>(LayoutInflater.from(context));
        this.messages = messages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Caches a row's child views so a recycled row skips findViewById; it is set as the tag when
     * the row is created and read back on reuse.
     */
    static class ChatViewHolder{
        ImageView thumbnail;
        TextView username;
        TextView chatText;
        TextView timestamp;
        RelativeLayout messageView;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than message identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder holder;

        if(convertView == null) {
            // Inflating with a null parent means the row is not attached here; the list attaches
            // the returned view itself.
            convertView = inflaterRef.get().inflate(R.layout.lv_youtube_chatview, null);
            holder = new ChatViewHolder();
            holder.thumbnail        = convertView.findViewById(R.id.img_yt_thumbnail);
            holder.username         = convertView.findViewById(R.id.tv_yt_username);
            holder.chatText         = convertView.findViewById(R.id.tv_yt_chattext);
            holder.timestamp        = convertView.findViewById(R.id.tv_yt_timestamp);
            holder.messageView      = convertView.findViewById(R.id.chatMessageView);
            convertView.setTag(holder);
        }else{
            holder = (ChatViewHolder) convertView.getTag();
        }

        // Every field is rewritten on each call so a recycled row never shows the previous
        // message.
        ChatMessage message = messages.get(position);
        holder.username.setText(message.getAuthor());
        holder.chatText.setText(message.getText());
        // A null time shows as empty text.
        holder.timestamp.setText(message.getTime() != null ? message.getTime() : "");

        // mutate() gives this row its own drawable state, so setting the colour does not tint
        // other views sharing the background; the cast requires the layout's background to be a
        // GradientDrawable.
        GradientDrawable bgShape = (GradientDrawable) holder.messageView.getBackground().mutate();
        // The color string must be a colour Color.parseColor accepts, such as "#RRGGBB".
        // Anything else throws IllegalArgumentException.
        bgShape.setColor(Color.parseColor(message.getColor()));
        holder.messageView.setBackground(bgShape);

        // A new task starts on every bind, reuse included, to load this message's avatar into the
        // row's thumbnail.
        new BitmapLoadTask(message.getAvatarUrl(), holder.thumbnail).execute();

        return convertView;
    }

}
