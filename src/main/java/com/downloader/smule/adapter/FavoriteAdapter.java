/*
 * Binds favorite performances, each a map of strings, to RecyclerView rows. Each row shows the
 * title, the creation time printed with the given zone and formatter, a Video Audio or Audio
 * label, and the cover image. A finished ripple on a row opens ViewPerform for that row's
 * performanceKey with a slide transition.
 */
package com.downloader.smule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.utils.RippleView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<HashMap<String, String>> data;
    private final Resources res;
    private final Drawable default_icon;
    private final DateTimeZone timeZone;
    private final DateTimeFormatter formatter;
    private final Activity activity;

    /**
     * context must be an Activity because it is cast for the transition call; the icon, zone and
     * formatter are shared by every row.
     */
    public FavoriteAdapter(Context context, ArrayList<HashMap<String, String>> data, Resources res, Drawable default_icon, DateTimeZone timeZone, DateTimeFormatter formatter) {
        this.context = context;
        this.data = data;
        this.res = res;
        this.default_icon = default_icon;
        this.timeZone = timeZone;
        this.formatter = formatter;
        this.activity = (Activity) context;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final RippleView rippleview;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.info = (TextView) itemView.findViewById(R.id.info);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = data.get(position);

        final String performanceKey = map.get("performanceKey");
        String dataTitle = map.get("dataTitle");
        String dataCoverUrl = map.get("dataCoverUrl");
        // dataCreatedAt must be a decimal string of seconds, since Long.valueOf throws
        // NumberFormatException on null or other text. It is scaled to milliseconds for DateTime,
        // so 1500000000 becomes 1500000000000.
        Long dataCreatedAt = Long.valueOf(map.get("dataCreatedAt"));
        String dataVideo = map.get("dataVideo");

        DateTime datetime = new DateTime(dataCreatedAt * 1000, timeZone);
        String dateoutput = formatter.print(datetime);

        boolean isVideo = false;
        // Only the exact string 1 marks a video; null or any other value is labelled Audio.
        if (StringUtils.equals(dataVideo, "1")) {
            isVideo = true;
        }

        holder.name.setText(dataTitle);
        holder.info.setText(res.getString(R.string.favorite_info, dateoutput,(isVideo ? "Video Audio" : "Audio")));

        // Without a cover URL the default icon is set directly, so a recycled holder does not keep
        // another row's image.
        if (dataCoverUrl != null && !dataCoverUrl.isEmpty()) {
            Glide.with(context)
                    .load(dataCoverUrl)
                    .centerCrop()
                    .override(54, 54)
                    .placeholder(default_icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.thumb);
        } else {
            holder.thumb.setImageDrawable(default_icon);
        }

        // ViewPerform starts only after the ripple animation completes, not on the touch itself.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent intent = new Intent(context, ViewPerform.class);
                intent.putExtra("performanceKey", performanceKey);
                context.startActivity(intent);
                activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
