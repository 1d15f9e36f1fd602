/*
 * Shows each download record from a shared list of string maps as a RecyclerView row, and sends
 * the row's buttons to the download service, the player screens, chooser intents and the upload
 * menu. Each bind reads the row's state from DownloadDB rather than from the map. A FINISHED row
 * shows file info and file actions; any other state shows a progress bar built from the bytes
 * already on disk. The constructor stores the adapter in a static field of MainActivity. Two
 * fields carry state between calls: itemselected tracks the one row whose menu is open, and
 * removePosition carries the row picked for discard into deleteFile.
 */
package com.downloader.smule.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.smule.R;
import com.downloader.smule.activity.MainActivity;
import com.downloader.smule.activity.MoviePlayer;
import com.downloader.smule.activity.MusicPlayer;
import com.downloader.smule.activity.ViewPerform;
import com.downloader.smule.db.DownloadDB;
import com.downloader.smule.dm.DownloadService;
import com.downloader.smule.utils.GlobalUtils;
import com.downloader.smule.utils.ImageVector;
import com.downloader.smule.utils.MenuUpload;
import com.downloader.smule.utils.SmartPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    private final Context context;
    private final Activity activity;
    /**
     * The caller's own list object, not a copy, so when deleteFile removes an entry the caller's
     * list shrinks too.
     */
    private final ArrayList<HashMap<String, String>> downloadList;
    private final DownloadDB downloadDB;
    private final Resources res;
    private final GlobalUtils globalUtils;

    private SmartPreferences smartPreferences;
    /**
     * Public Downloads folder; while the copy-file preference is on, an unfinished download is
     * looked up here instead of in the row's own path.
     */
    private final String tmpPath;

    /**
     * Row index picked for discard, or -1; the discard click sets it and deleteFile reads it and
     * resets it.
     */
    private int  removePosition = -1;

    /**
     * Caches the views of one row layout so each bind skips findViewById; the layout_* containers
     * take the clicks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumb;
        private final TextView name;
        private final TextView infofile;
        
        private final ProgressBar processbar;
        private final RelativeLayout progressinfo;
        private final TextView progress_text;
        private final TextView state_text;
        private final ImageView startPause;

        private final LinearLayout layout_content;
        private final LinearLayout layout_menu;

        private final TextView discard_text;
        private final TextView view_text;
        private final TextView upload_text;
        private final TextView share_text;
        private final TextView open_with_text;
        private final TextView play_text;

        private final LinearLayout layout_discard_text;
        private final LinearLayout layout_view_text;
        private final LinearLayout layout_upload_text;
        private final LinearLayout layout_share_text;
        private final LinearLayout layout_open_with_text;
        private final LinearLayout layout_play_text;


        public ViewHolder(View itemView) {
            super(itemView);
            this.thumb = (ImageView) itemView.findViewById(R.id.thumb);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.infofile = (TextView) itemView.findViewById(R.id.fileinfo);
            
            this.processbar = (ProgressBar) itemView.findViewById(R.id.processbar);
            this.progressinfo = (RelativeLayout) itemView.findViewById(R.id.progressinfo);
            this.progress_text = (TextView) itemView.findViewById(R.id.progress_text);
            this.state_text = (TextView) itemView.findViewById(R.id.state_text);
            this.startPause = (ImageView) itemView.findViewById(R.id.startPause);

            this.layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
            this.layout_menu = (LinearLayout) itemView.findViewById(R.id.layout_menu);

            this.discard_text = (TextView) itemView.findViewById(R.id.discard_text);
            this.view_text = (TextView) itemView.findViewById(R.id.view_text);
            this.upload_text = (TextView) itemView.findViewById(R.id.upload_text);
            this.share_text = (TextView) itemView.findViewById(R.id.share_text);
            this.open_with_text = (TextView) itemView.findViewById(R.id.open_with_text);
            this.play_text = (TextView) itemView.findViewById(R.id.play_text);

            this.layout_discard_text = (LinearLayout) itemView.findViewById(R.id.layout_discard_text);
            this.layout_view_text = (LinearLayout) itemView.findViewById(R.id.layout_view_text);
            this.layout_upload_text = (LinearLayout) itemView.findViewById(R.id.layout_upload_text);
            this.layout_share_text = (LinearLayout) itemView.findViewById(R.id.layout_share_text);
            this.layout_open_with_text = (LinearLayout) itemView.findViewById(R.id.layout_open_with_text);
            this.layout_play_text = (LinearLayout) itemView.findViewById(R.id.layout_play_text);

        }
    };


    /**
     * context must be an Activity, because it is cast here and later used to start activities and
     * services and to set transitions; any other Context throws ClassCastException.
     */
    public DownloadListAdapter(Context context, ArrayList<HashMap<String, String>> downloadList, DownloadDB downloadDB, Resources res, GlobalUtils globalUtils) {
        this.context = context;
        this.activity = (Activity) context;

        this.downloadList = downloadList;
        this.downloadDB = downloadDB;
        this.res = res;
        this.globalUtils = globalUtils;

        this.smartPreferences = new SmartPreferences(context);
        this.tmpPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        MainActivity.downloadListAdapter = this;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download_list, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Adapter position of the row whose menu is open, or -1; at most one stays open because
     * opening another first rebinds the old row, and every bind hides the menu.
     */
    private int itemselected = -1;

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int index) {
        // Uses the holder's current adapter position, not the index argument; the click listeners
        // below capture this value, so a shifted row keeps its old position until it is rebound.
        final int position = holder.getAdapterPosition();
        HashMap<String, String> map = downloadList.get(position);


        final String fileid = map.get("fileid");
        final String filename = map.get("filename");
        final String title = map.get("title");
        final String fileinfo = map.get("fileinfo");

        final String thumburl = map.get("thumb");
        // A missing, empty or malformed "size" counts as 0.
        final Long size = NumberUtils.toLong(map.get("size"));
        final String path = map.get("path");
        // State is read from the database on every bind, so a notifyItemChanged after the record
        // changes is enough to refresh the row; the states handled are FINISHED, MOVING, PAUSE,
        // FAILED and DOWNLOADING.
        final String state = downloadDB.getState(fileid);
        final String msg = map.get("msg");
        final String filetype = map.get("filetype");


        // Chooses the placeholder by filetype: video gets the mp4 icon, audio and mp3 the mp3
        // icon, m4a the m4a icon, and anything else the default; setting it first stops a recycled
        // holder from keeping another row's picture.
        Drawable defaultIcon =  new ImageVector().getDrawable(context, res, R.drawable.default_icon);
        switch (filetype) {
            case "video" : defaultIcon = new ImageVector().getDrawable(context, res, R.drawable.mp4); break;
            case "audio" : defaultIcon = new ImageVector().getDrawable(context, res, R.drawable.mp3); break;
            case "mp3" : defaultIcon = new ImageVector().getDrawable(context, res, R.drawable.mp3); break;
            case "m4a" : defaultIcon = new ImageVector().getDrawable(context, res, R.drawable.m4a); break;
        }

        holder.thumb.setImageDrawable(defaultIcon);

        // Every bind closes the menu; the content click reopens it by setting itemselected and the
        // visibility directly.
        holder.layout_menu.setVisibility(View.GONE);

        holder.name.setText(title);


        if (StringUtils.equals(state, "FINISHED")) {

            // The file actions below check for the file when clicked, so a file deleted after
            // binding gives the not-exists toast.
            final File filePath = new File(path + "/" + filename);

            // Only finished rows load the remote thumbnail, cropped to 54x54 and cached on disk,
            // with the type icon shown while it loads.
            if (!thumburl.isEmpty()) {
                Glide.with(context)
                        .load(thumburl)
                        .centerCrop()
                        .override(54, 54)
                        .placeholder(defaultIcon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            }

            holder.processbar.setVisibility(View.GONE);
            holder.progressinfo.setVisibility(View.GONE);
            holder.startPause.setVisibility(View.GONE);

            holder.infofile.setVisibility(View.VISIBLE);
            // Info text order: stored fileinfo with the type appended, otherwise msg, otherwise
            // the readable size.
            if (fileinfo!= null && !fileinfo.isEmpty()) {
                holder.infofile.setText(fileinfo + "\nType : " + filetype);
            } else if (msg != null && !msg.isEmpty()) {
                holder.infofile.setText(msg);
            } else {
                holder.infofile.setText("Size : " + globalUtils.readableFileSize(size));
            }

            holder.layout_upload_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        new MenuUpload(context, filename, path, filetype, res, globalUtils);
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });

            holder.layout_share_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        try {
                            // Sends a file Uri of the finished file; any exception while building
                            // or starting the chooser becomes a no-app toast.
                            Uri uri = Uri.fromFile(new File(path + "/" + filename));
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.setType(StringUtils.equals(filetype, "video") ? "video/*" : "audio/*");
                            context.startActivity(Intent.createChooser(shareIntent, res.getString(R.string.downloadlist_shareto)));
                        }catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });

            holder.layout_open_with_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        try {
                            Uri uri = Uri.fromFile(new File(path + "/" + filename));
                            Intent viewIntent = new Intent();
                            // Offers the apps that can view the file.
                            viewIntent.setAction(Intent.ACTION_VIEW);
                            viewIntent.setDataAndType(uri, StringUtils.equals(filetype, "video") ? "video/*" : "audio/*");
                            context.startActivity(Intent.createChooser(viewIntent, res.getString(R.string.downloadlist_shareto)));
                        }catch (Exception e) {
                            Toast.makeText(context, res.getString(R.string.noapphandle, filename), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });


            holder.layout_play_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filePath.exists()) {
                        // Only filetype video opens MoviePlayer; every other type goes to
                        // MusicPlayer. Both receive the full local path, the title and the
                        // thumbnail URL.
                        if (StringUtils.equals(filetype, "video")) {
                            Intent intent = new Intent(context, MoviePlayer.class);
                            intent.putExtra("videoUrl", path + "/" + filename);
                            intent.putExtra("videoThumb", thumburl);
                            intent.putExtra("videoTitle", title);
                            context.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        } else {
                            Intent intent = new Intent(context, MusicPlayer.class);
                            intent.putExtra("audioUrl", path + "/" + filename);
                            intent.putExtra("audioTitle", title);
                            intent.putExtra("audioThumb", thumburl);
                            context.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                        }
                    } else {
                        Toast.makeText(context, res.getString(R.string.downloadlist_filenotexists, filename), Toast.LENGTH_LONG).show();
                    }
                }
            });


        } else {

            holder.processbar.setVisibility(View.VISIBLE);
            holder.progressinfo.setVisibility(View.VISIBLE);
            holder.startPause.setVisibility(View.VISIBLE);

            holder.infofile.setVisibility(View.GONE);

            // The file items act only on a finished row; a reused holder drops a finished row's listeners.
            holder.layout_upload_text.setOnClickListener(null);
            holder.layout_share_text.setOnClickListener(null);
            holder.layout_open_with_text.setOnClickListener(null);
            holder.layout_play_text.setOnClickListener(null);

            Long filesaved = 0L;
            boolean copyFile = smartPreferences.getCopyFile();
            File file;

            // A MOVING file is measured at its final path; other unfinished states use the
            // Downloads folder while copy-file is on, and the final path otherwise.
            if (StringUtils.equals(state, "MOVING")) {
                file = new File(path + "/" + filename);
            } else {
                if (copyFile) {
                    file = new File(tmpPath + "/" + filename);
                } else {
                    file = new File(path + "/" + filename);
                }
            }

            // A file not yet on disk counts as 0 bytes saved.
            if (file.exists()) {
                filesaved = file.length();
            }

            // Rounds half up. For 512000 of 1024000 bytes: 50.0 + 0.5 = 50.5, cast to 50. For 2 of
            // 3 bytes: 66.67 + 0.5 = 67.17, cast to 67.
            int percen = (int) ((filesaved * 100.0 / size) + 0.5);
            holder.processbar.setProgress(percen);

            holder.progress_text.setText(res.getString(R.string.downloadlist_progress, globalUtils.readableFileSize(filesaved), globalUtils.readableFileSize(size)));
            holder.state_text.setText(state);

            // Paused and failed rows show a play icon, a moving row hides the button, and every
            // other state shows the pause icon.
            if (StringUtils.equals(state, "PAUSE")) {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_play_arrow_black_48px));
            } else if (StringUtils.equals(state, "FAILED")) {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_play_arrow_black_48px));
            } else if (StringUtils.equals(state, "MOVING")) {

                holder.startPause.setVisibility(View.GONE);

            } else {
                holder.startPause.setImageDrawable(new ImageVector().getDrawable(context, res, R.drawable.ic_pause_black_48px));
            }

            // Acts on the state captured at bind time: PAUSE sends DOWNLOAD_RESUME, FAILED sends
            // DOWNLOAD_START, DOWNLOADING sends DOWNLOAD_PAUSE, and other states send nothing. The
            // icon changes only once the row is rebound with the new state.
            holder.startPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (StringUtils.equals(state, "PAUSE")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_RESUME);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    } else if (StringUtils.equals(state, "FAILED")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_START);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    } else if (StringUtils.equals(state, "DOWNLOADING")) {
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.setAction(DownloadService.DOWNLOAD_PAUSE);
                        intent.putExtra("fileid", fileid);
                        activity.startService(intent);
                    }

                }
            });
        }

        // Rereads the state at click time, so a downloading row never opens its menu. Clicking
        // another row closes the open one, clicking the open row closes it, and opening a failed
        // row also toasts its stored message.
        holder.layout_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!StringUtils.equals(downloadDB.getState(fileid), "DOWNLOADING")) {
                    if (itemselected != -1) {
                        if (itemselected != position) {
                            // closeMenu rebinds the old row, and the rebind hides its menu.
                            closeMenu(itemselected);

                            holder.layout_menu.setVisibility(View.VISIBLE);
                            itemselected = position;

                            if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                                String msg = downloadDB.getMsg(fileid);
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            holder.layout_menu.setVisibility(View.GONE);
                            itemselected = -1;
                        }
                    } else {
                        holder.layout_menu.setVisibility(View.VISIBLE);
                        itemselected = position;

                        if (StringUtils.equals(downloadDB.getState(fileid), "FAILED")) {
                            String msg = downloadDB.getMsg(fileid);
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        holder.layout_discard_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved so deleteFile can drop this row from the list once the discard is
                // confirmed.
                removePosition = position;
                dialog_discard(fileid, filename);
            }
        });

        // Only video and audio rows get the view action, which opens ViewPerform with the file id
        // as the performance key. For audio every occurrence of audio is removed from the id, so
        // abcaudio becomes abc.
        if (StringUtils.equals(filetype, "video") || StringUtils.equals(filetype, "audio")) {
            holder.layout_view_text.setVisibility(View.VISIBLE);

            String idFile = fileid;
            if (StringUtils.equals(filetype, "audio")) {
                idFile = fileid.replace("audio", "");
            }

            final String finalIdFile = idFile;
            holder.layout_view_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ViewPerform.class);
                    intent.putExtra("performanceKey", finalIdFile);
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        } else {
            holder.layout_view_text.setVisibility(View.GONE);
        }



    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    /**
     * Rebinding the row is what closes it, since onBindViewHolder always hides the menu.
     */
    public void closeMenu(int i) {
        notifyItemChanged(i);
    }

    /**
     * Same as deleteFile; info is placed at the start of the report toast.
     */
    public void reportRemove(String fileid, String info) {
        deleteFile(fileid, info);
    }

    public void updateProgress(String fileid) {
        int val = getIndexOFValue(fileid);
        if (val != -1) {
            notifyItemChanged(val);
        }
    }

    /**
     * Linear scan that matches a row when any of its map values equals id, not only its fileid;
     * returns the first match or -1.
     */
    public int getIndexOFValue(String id) {
        int index = 0;
        for (HashMap<String, String> entry: downloadList) {
            if (entry.containsValue(id)) {

                return index;
            }
            index += 1;
        }
        return -1;
    }



    /**
     * Asks for confirmation: yes calls discard_file, and close only dismisses the dialog.
     */
    public void dialog_discard(String fileid, String filename) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.downloadlist_discard_dialog, filename));


        builder.setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                discard_file(fileid);
            }
        });

        builder.setNeutralButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * An unfinished download is only sent DOWNLOAD_STOP through the service, and nothing is
     * deleted here; a finished one is deleted at once with an empty info prefix.
     */
    public void discard_file(String fileid) {
        if (!StringUtils.equals(downloadDB.getState(fileid), "FINISHED")) {
            Intent intent = new Intent(activity, DownloadService.class);
            intent.setAction(DownloadService.DOWNLOAD_STOP);
            intent.putExtra("fileid", fileid);
            activity.startService(intent);
        } else {
            deleteFile(fileid, "");
        }

    }

    /**
     * Deletes the file on disk, removes the database record, drops the row chosen by
     * removePosition, refreshes the list, then toasts a report that starts with info and ends with
     * a newline.
     */
    public void deleteFile(String fileid, String info) {
        String report ;
        HashMap<String, String> data = downloadDB.getDataDownload(fileid);
        // An empty map means fileid has no record, so only the not-listed message is reported and
        // the database is left unchanged.
        if (data.size() != 0) {
            String filename = data.get("filename");
            String filepath = data.get("path");
            File file;
            // With copy-file on, only an unfinished file is still in the temporary folder.
            if (smartPreferences.getCopyFile() && !StringUtils.equals(downloadDB.getState(fileid), "FINISHED")) {
                file = new File(tmpPath + "/" + filename);
            } else {
                file = new File(filepath + "/" + filename);
            }
            if (file.exists()) {
                if (file.delete()) {
                    report = info + res.getString(R.string.downloadlist_deletefile_success, filename) + "\n";
                } else {
                    report = info + res.getString(R.string.downloadlist_deletefile_failed, filename) + "\n";
                }
            } else {
                report = info + res.getString(R.string.downloadlist_deletefile_filenotfound, filename) + "\n";
            }
            // The record is removed whether the file was deleted, failed to delete or was missing.
            downloadDB.removeDownload(fileid);
        } else {
            report = info + res.getString(R.string.downloadlist_deletefile_notlist, fileid) + "\n";
        }


        // removePosition is reset before the removal, so a later call without a new discard click
        // removes no row.
        if (removePosition > -1) {
            int position = removePosition;
            removePosition = -1;
            if (downloadList.size() != 0) {
                downloadList.remove(position);
            }
            // notifyItemRemoved is skipped for position 0 or when the list is now empty;
            // notifyDataSetChanged below redraws every row in either case.
            if (getItemCount() != 0 && position != 0) {
                notifyItemRemoved(position);
            }
        }

        notifyDataSetChanged();
        Toast.makeText(context, report, Toast.LENGTH_LONG).show();
    }
}
