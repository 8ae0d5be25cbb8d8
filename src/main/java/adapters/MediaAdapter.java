/*
 * Feeds a grid of job media, turning each Media item into one cell. An item with an empty name and
 * folder path becomes the add tile, which forwards taps to the take-photo layout. Other cells load
 * a thumbnail, show a play icon for .mp4 files, and on tap open FullScreenViewActivity with the
 * whole file-name list and the cell's position. The delete button asks for confirmation, then
 * removes the item from the fragment's v_Media and v_MediaNew lists, refreshes the gallery and
 * deletes the local file. The media list, the file-name list and the fragment are held by
 * reference, so their state is shared with the caller.
 */
package adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import slidingtab.SlidingTabsFragment;

import tenant.ourproperty.com.ourtenant.ApiEndPoint;
import tenant.ourproperty.com.ourtenant.FullScreenViewActivity;
import tenant.ourproperty.com.ourtenant.MyApplication;
import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.common.Common;

public class MediaAdapter extends BaseAdapter {
    /**
     * Forwarded to the full-screen viewer as the "jobid" extra.
     */
    private int jobId=0;
    private final Context mContext;
    /**
     * getCount reads this list's size on every call, so changes the caller makes to it change what
     * the grid shows.
     */
    private final ArrayList<Media> medialist;
    private Common common;
    private MyApplication myApplication;
    /**
     * Passed whole to the viewer and searched during delete; the viewer's start position and the
     * delete index both depend on its order.
     */
    private ArrayList<String> arrlstImageFileNames;
    /**
     * Taps on the add tile are forwarded here through callOnClick, so the tile behaves like this
     * control.
     */
    private final LinearLayout layoutTakePhoto;
    Bitmap bitmapDefault;
    private MimeTypeMap mimeTypeMap;
    private SlidingTabsFragment slidingTabsFragment;

    /**
     * Created once per inflated row and stored as the row's tag, so recycled rows reuse the same
     * child views.
     */
    private class ViewHolder {
        private final ImageView imageView;
        private final ImageView imageViewPlay;
        private final ProgressBar progressMedia;
        private final ImageView imageViewAdd;
        private final ImageView imageViewDelete;
        private final RelativeLayout layoutImageDelete;
        public ViewHolder(ImageView imageView, ImageView imageViewPlay, ProgressBar progressMedia, ImageView imageViewAdd, ImageView imageViewDelete, RelativeLayout layoutImageDelete) {
            this.imageView=imageView;
            this.imageViewPlay=imageViewPlay;
            this.progressMedia=progressMedia;
            this.imageViewAdd=imageViewAdd;
            this.imageViewDelete=imageViewDelete;
            this.layoutImageDelete=layoutImageDelete;

        }
    }
        /**
         * All lists and the fragment are stored as given, not copied.
         */
        public MediaAdapter(Context context, ArrayList<Media> media_lst, LinearLayout layoutTakePhoto, ArrayList<String> arrlstImageFileNames, int jobId, SlidingTabsFragment slidingTabsFragment) {
        mContext = context;
        common = new Common();
        myApplication = ((MyApplication) context.getApplicationContext());

        bitmapDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_media);
        mimeTypeMap=MimeTypeMap.getSingleton();

        this.medialist = media_lst;
        this.layoutTakePhoto = layoutTakePhoto;
        this.arrlstImageFileNames = arrlstImageFileNames;
        this.jobId = jobId;
        this.slidingTabsFragment = slidingTabsFragment;
    }

    private void showAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.Confirm) + "!")
                .setMessage(mContext.getString(R.string.Sure_Delete) + "?")
                .setNegativeButton(mContext.getString(R.string.Cancel), null)
                .setPositiveButton(mContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        alertDialog.show();
    }

    @Override
    public int getCount() {
        // A null media list counts as an empty grid.
        return medialist == null ? 0 : medialist.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Media media = medialist.get(position);
        View row = convertView;
        // Listeners are attached only when a row is inflated, so they read view tags and
        // visibility at click time; this is why each bind writes the current position and path
        // into those tags.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.activity_media_sub, null);
            final ImageView image = (ImageView) row.findViewById(R.id.media_image);
            final ImageView imageViewPlay = (ImageView) row.findViewById(R.id.media_image_play);
            final ProgressBar progressMedia = (ProgressBar) row.findViewById(R.id.media_progress);
            final ImageView imageViewAdd = (ImageView) row.findViewById(R.id.media_image_add);
            final ImageView imageViewDelete = (ImageView) row.findViewById(R.id.media_image_delete);
            final RelativeLayout layoutImageDelete = (RelativeLayout) row.findViewById(R.id.media_layoutImageDelete);
            final ViewHolder viewHolder = new ViewHolder(image, imageViewPlay, progressMedia, imageViewAdd, imageViewDelete, layoutImageDelete);
            row.setTag(viewHolder);

            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String tagPath = (String)v.getTag();
                    // The add icon's visibility tells the two cell kinds apart: the add tile
                    // starts a photo capture, and any other cell opens the viewer.
                    if (imageViewAdd.getVisibility() == View.VISIBLE) {
                        layoutTakePhoto.callOnClick();
                    } else {
                        Intent intent = new Intent(mContext.getApplicationContext(), FullScreenViewActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a viewer already in the task and clears
                        // any activities stacked above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("imagenames", arrlstImageFileNames);
                        // The start position is parsed from the tag written at bind time, so a tag
                        // of "3" opens the viewer at index 3.
                        intent.putExtra("position", Common.cint(v.getTag().toString()));
                        intent.putExtra("jobid", jobId);
                        mContext.startActivity(intent);
                    }
                }
            });

            image.setLongClickable(true);
            // Returning true consumes the long press, so it never falls through to the click
            // listener.
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(android.view.View view) {
                    return true;
                }
            });
            viewHolder.imageViewDelete.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(final View v) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mContext);
                    builder.setMessage("Are you sure want to delete this media?");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The tag holds folder path plus file name, written when the cell
                                // was last bound.
                                String fileOrImageName = viewHolder.imageViewDelete.getTag().toString().trim();
                                // The index into v_Media comes from the name's position in
                                // arrlstImageFileNames, so those two lists must stay aligned.
                                // v_MediaNew is searched by value instead; stored media is not in it.
                                if (slidingTabsFragment.v_Media.size() > 0) {
                                    // If the name is not in the list, indexOf returns -1, remove
                                    // throws, and the catch ends the handler before the later
                                    // steps run.
                                    int mediaIndex = arrlstImageFileNames.indexOf(fileOrImageName);
                                    slidingTabsFragment.v_Media.remove(mediaIndex);
                                }

                                slidingTabsFragment.v_MediaNew.remove(fileOrImageName);
                                // Runs after both lists are updated, so the rebuilt gallery no
                                // longer includes the removed item.
                                slidingTabsFragment.refreshGallery();

                                // Only a file that exists on the device is deleted; the lists are
                                // updated either way.
                                if(Common.fileEXISTS(fileOrImageName)){
                                    Common.deleteFILE(fileOrImageName);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    androidx.appcompat.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        // This works for fresh and recycled rows alike because both carry a ViewHolder tag.
        holder=(ViewHolder) row.getTag();
            // Delete controls are hidden on every bind and shown again only for eligible cells, so
            // a recycled row never keeps an earlier delete button.
            holder.imageViewDelete.setVisibility(View.GONE);
            holder.layoutImageDelete.setVisibility(View.GONE);
            if(media!=null){
                // For the add tile the tag is set to "" and the bitmap cleared, so no earlier
                // thumbnail stays in the recycled view.
                if(media.getFileName().isEmpty() && media.getFolderPath().isEmpty()){
                    holder.imageViewPlay.setVisibility(View.INVISIBLE);
                    holder.imageViewAdd.setVisibility(View.VISIBLE);
                    holder.progressMedia.setVisibility(View.GONE);

                    //Binding value
                    holder.imageView.setTag("");
                    holder.imageView.setImageBitmap(null);
                }else {
                    String folder_path = media.getFolderPath();
                    String file_name = media.getFileName();

                    //Disable visiblity
                    holder.imageViewPlay.setVisibility(View.INVISIBLE);
                    holder.imageViewAdd.setVisibility(View.INVISIBLE);

                    // Full path on the delete button identifies the media to remove
                    holder.imageViewDelete.setTag(folder_path+file_name);

                    // This is the same path string written to the delete button's tag.
                    String imageFullPath = folder_path + file_name;
                    // Masking with 0xffffff drops the alpha channel, so an opaque colour
                    // 0xFFAA0000 becomes "#aa0000".
                    String hex = String.format("#%06x", ContextCompat.getColor(mContext, R.color.colorRed) & 0xffffff);
                    Common.setColorFilter(holder.imageViewDelete, hex);

                    // Delete is offered only for paths without "/stories/" and only while
                    // Common.IS_JOB_SUBMIT is false.
                    if((!imageFullPath.contains("/stories/") && !Common.IS_JOB_SUBMIT)) {
                        holder.imageViewDelete.setVisibility(View.VISIBLE);
                        holder.layoutImageDelete.setVisibility(View.VISIBLE);
                    }
                    try {
                        // Any name containing ".mp4" gets the play overlay on top of its
                        // thumbnail.
                        if(file_name.contains(".mp4")){
                            holder.imageViewPlay.setVisibility(View.VISIBLE);
                        }
                        String  media_file="";
                        // Story media is fetched from ApiEndPoint.MEDIA plus its folder path;
                        // other media uses its folder path directly, so folder "a/b" and file
                        // "c.jpg" load "a/b/c.jpg".
                        if(folder_path.contains("/stories/")){
                            media_file = ApiEndPoint.MEDIA+folder_path+"/"+file_name;
                        }else {
                             media_file = media.getFolderPath() + "/" + file_name;
                        }

                        // The position is stored as a string because the click handler parses it
                        // back from the tag.
                        holder.imageView.setTag(Common.cstring(String.valueOf(position)));
                        // The cell's progress bar is passed to the shared Picasso helper along
                        // with the image view.
                        Common.downloadImagePicasso(mContext, myApplication, holder.imageView, media_file, false, holder.progressMedia, false);
                    } catch (Exception e) {
                        Log.d("MediaAdapterImageEx:", e.getMessage());
                    }
                }
            }

       return row;
    }

    public String getMimeTypeFromFileExtension(Uri uri)
    {

        if ( mimeTypeMap.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())) ) //check if the extension is valid or not
        {
            return mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())); //known extension: return its mime type
        }
        else
        {
            return "*/*"; //if the extension is invalid it gets this
        }
    }
}
