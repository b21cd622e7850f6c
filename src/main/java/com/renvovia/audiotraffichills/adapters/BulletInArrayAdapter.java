/*
 * List adapter for bulletin rows that shows title and location, a formatted date, a new-item icon,
 * and a stop or play mark depending on whether the row's id equals playingId. Item ids come from
 * the models, so playingId follows a bulletin even if its position changes; setPlayingId does not
 * refresh the list by itself, so rows redraw only when the list is next notified.
 */
package com.renvovia.audiotraffichills.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovia.audiotraffichills.R;
import com.renvovia.audiotraffichills.models.BulletInModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class BulletInArrayAdapter extends ArrayAdapter<BulletInModel> {

    private final LayoutInflater inflater;
    private final SimpleDateFormat dateFormatter;
    /**
     * -1 means no bulletin is playing; it matches no row unless a bulletin has id -1.
     */
    private long playingId = -1;

    public BulletInArrayAdapter(Context context) {
        // The -1 resource id is not used for inflation because getView inflates its own layout.
        super(context, -1, new ArrayList<BulletInModel>());
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Full US month names and an unpadded 24-hour hour, formatted in the device's default time
        // zone.
        dateFormatter = new SimpleDateFormat("MMMM d, yyyy H:mm", Locale.US);
    }
    
    public void addAllItems(Collection<? extends BulletInModel> bulletIns) {
        // Items are added one at a time, so with ArrayAdapter's default notifyOnChange the list is
        // notified once per element.
        for (BulletInModel bulletIn : bulletIns) {
            add(bulletIn);
        }
    }
    
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }
    
    public long getPlayingId() {
        return playingId;
    }
    
    public void setPlayingId(long playingId) {
        this.playingId = playingId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.bulletin_item, parent, false);
        }
        ImageView btImgView = (ImageView) view.findViewById(R.id.bulletinPlayBtn);
        TextView btTitleView = (TextView) view.findViewById(R.id.btTitleTxtView);
        TextView btDateView = (TextView) view.findViewById(R.id.locItemTxtView);
        ImageView newIcon = (ImageView) view.findViewById(R.id.bulletInNewIcon);
        // Recycled views have their backgrounds reset and set each time so an earlier row's state
        // does not carry over.
        btImgView.setBackgroundColor(Color.TRANSPARENT);
        btTitleView.setBackgroundColor(Color.TRANSPARENT);
        btDateView.setBackgroundColor(Color.TRANSPARENT); 
        if (playingId == getItemId(position)) {
            btImgView.setBackgroundResource(R.drawable.stopmark);
        } else {
            btImgView.setBackgroundResource(R.drawable.playmark);
        }
        BulletInModel bulletin = getItem(position);
        btTitleView.setText(bulletin.getTitle() + ", " + bulletin.getLocation());
        // Dates come in seconds
        btDateView.setText(dateFormatter.format(new Date(bulletin.getDate() * 1000L)));
        newIcon.setVisibility(bulletin.isNew() ? View.VISIBLE : View.GONE);
        return view;
    }
}
