/*
 * Backs a list of maintenance jobs with rows from a database cursor. The constructor fills two
 * lookup maps from content providers: status keys to labels in the app language, and job unique
 * ids to translated job names. newView inflates a row and caches its child views in a ViewHolder
 * stored as the row's tag. bindView reads the current cursor row, fills that holder, picks the
 * badge, check icon and counter from the status, and loads the first job image. Both maps are
 * filled only once, so later changes to the status or translation tables appear only in a newly
 * built adapter.
 */
package adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.MaintenanceTabActivity;
import tenant.ourproperty.com.ourtenant.MyApplication;
import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Status;
import tenant.ourproperty.com.ourtenant.models.Translation;
import tenant.ourproperty.com.ourtenant.models.User;

public class MaintenanceAdapter extends CursorAdapter {

    private final Context context;
    private LayoutInflater inflater = null;
    MyApplication myapplication;
    private PopupWindow mPopupWindow;
    Common common;
    /**
     * Status key to display label, in the language column chosen at load time; bindView looks up
     * each row's job_status here, and an unknown key yields null.
     */
    HashMap<String, String> mapStatus = new HashMap<>();
    /**
     * Job unique id to translated job name; rows with no entry keep the name from the job_name
     * column.
     */
    HashMap<String, String> mapTranslation = new HashMap<>();
    /**
     * Read once in the constructor from myapplication.isOnline() and not refreshed afterwards.
     */
    Boolean ONLINE = false;
    Bitmap bitmapDefault;

    /**
     * Built once per inflated row so bindView can reuse the child views instead of finding them on
     * every bind.
     */
    private class ViewHolder {
        protected TextView txtjobname;
        protected TextView txtpropertyaddress;
        protected TextView txtpropertysuburb;
        protected TextView txtstatus;
        protected RoundedImageView imgJob;
        protected ImageView imgCheck;
        protected TextView lblCount;
        protected TextView jobs_txtemergency;
        /**
         * Cursor position of the row most recently bound into this holder.
         */
        protected int position;
    }

    /**
     * Both lookup queries run synchronously on the calling thread before the adapter is handed
     * back.
     */
    public MaintenanceAdapter(Context ctx, Cursor c) {
        super(ctx, c);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
        this.myapplication = ((MyApplication) ctx.getApplicationContext());
        this.common = new Common();
        this.ONLINE = myapplication.isOnline();

        bitmapDefault = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.nomedia);

        // The maps must be filled here, before any row is bound, because bindView reads them
        // without checking.
        load_status();
        load_translation();
    }

    private void load_status() {
        Status objStatus = Status.getInstance();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(objStatus.CONTENT_URI(), objStatus.PROJECTION(), null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String StatusKey = Common.cstring(cur.getString(cur.getColumnIndexOrThrow("key")));
                String fieldName = "value";
                // The language picks the column: an APP_LANGUAGE of "fr" reads "value_fr", and an
                // empty language reads "value"; getColumnIndexOrThrow throws if that column is not
                // in the projection.
                if (!Common.APP_LANGUAGE.equals("")) {
                    fieldName = "value_" + Common.APP_LANGUAGE;
                }
                String StatusValue = Common.cstring(cur.getString(cur.getColumnIndexOrThrow(fieldName)));
                // When a key appears twice, the later row overwrites the earlier label.
                mapStatus.put(StatusKey, StatusValue);
            }
        }
        cur.close();
    }

    private void load_translation() {
        Translation objTranslation = Translation.getInstance();
        String longLanguage = "";
        // The translation table is keyed by the long language name, so the short APP_LANGUAGE code
        // is converted first.
        longLanguage = User.getInstance().getLongLanguageName(Common.APP_LANGUAGE);
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"unique_sourceid", "value"};
        // Only job-name translations for the job table in the current language are loaded.
        String whereclause = " table_name='job' and field='job_name' and language='" + longLanguage + "'";
        Cursor cur = cr.query(objTranslation.CONTENT_URI(), projection, whereclause, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String unique = Common.cstring(cur.getString(cur.getColumnIndexOrThrow("unique_sourceid")));
                String value = Common.cstring(cur.getString(cur.getColumnIndexOrThrow("value")));
                mapTranslation.put(unique, value);
            }
        }
        cur.close();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView;
        rowView = inflater.inflate(R.layout.activity_maintenance_sub, null);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.txtjobname = (TextView) rowView.findViewById(R.id.jobs_txtjobname);
        viewHolder.txtpropertyaddress = (TextView) rowView.findViewById(R.id.jobs_txtpropertyaddress);
        viewHolder.txtpropertysuburb = (TextView) rowView.findViewById(R.id.jobs_txtpropertysuburb);
        viewHolder.txtstatus = (TextView) rowView.findViewById(R.id.jobs_txtstatus);
        viewHolder.jobs_txtemergency = (TextView) rowView.findViewById(R.id.jobs_txtemergency);
        viewHolder.imgJob = (RoundedImageView) rowView.findViewById(R.id.jobs_image);
        viewHolder.imgCheck = (ImageView) rowView.findViewById(R.id.jobs_imgcheck);
        viewHolder.lblCount = (TextView) rowView.findViewById(R.id.jobs_lblcount);
        // bindView casts this tag back to ViewHolder, so every view it receives must have been
        // created by newView.
        rowView.setTag(viewHolder);
        return rowView;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        final int jobId;
        int emergencystatus = 0;
        String imageName, folderPath, tenant_feedback;

        jobId = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        String job_uniqueid = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("job_uniqueid")));
        String jobname = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("job_name")));
        // The translated name replaces the stored job_name whenever one exists for this job.
        if (mapTranslation.containsKey(job_uniqueid)) {
            jobname = mapTranslation.get(job_uniqueid);
        }
        String propertyaddress = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("property_address1"))).trim();
        String propertysuburb = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("property_suburb"))).trim();
        String status = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("job_status"))).trim();
        String job_images = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("job_images"))).trim();
        emergencystatus = Common.cint(cursor.getInt(cursor.getColumnIndexOrThrow("emergency_status")));
        tenant_feedback = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("tenant_feedback"))).trim();

        viewHolder.txtjobname.setTag(jobId);
        viewHolder.position = cursor.getPosition();

        // The listener is replaced on every bind, so a recycled row opens the job it currently
        // shows; jobId is captured as a final local.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context.getApplicationContext(), MaintenanceTabActivity.class);
                // The id travels as a string extra, so job 42 is sent as "42".
                intent.putExtra("JOB_ID", Common.cstring(String.valueOf(jobId)));
                // With SINGLE_TOP, an instance of MaintenanceTabActivity already at the top of the
                // task is reused rather than stacked again.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });

        // Any positive emergency_status gives the red Emergency badge; zero or a negative value
        // gives the green Not Urgent badge.
        if (emergencystatus > 0) {
            viewHolder.jobs_txtemergency.setBackgroundResource(R.drawable.rounded_corner_red);
            viewHolder.jobs_txtemergency.setText(context.getString(R.string.Emergency));
        } else {
            viewHolder.jobs_txtemergency.setBackgroundResource(R.drawable.rounded_corner_green);
            viewHolder.jobs_txtemergency.setText(context.getString(R.string.Not_Urgent));
        }

        // The comma goes on the address only when a suburb follows, so "12 High St" with suburb
        // "Springfield" shows "12 High St," and "Springfield" in separate views.
        if (propertysuburb.length() > 0) {
            propertyaddress += ",";
        }

        viewHolder.txtjobname.setText(jobname);
        viewHolder.txtpropertyaddress.setText(propertyaddress);
        viewHolder.txtpropertysuburb.setText(propertysuburb);

        viewHolder.txtstatus.setText(mapStatus.get(status));

        // Exactly "submitted" shows the unchecked icon, any status containing "rejected" shows the
        // reject icon, and all other statuses show the check.
        if (status.equals("submitted")) {
            viewHolder.imgCheck.setImageResource(R.drawable.uncheck);
        } else if (status.contains("rejected")) {
            viewHolder.imgCheck.setImageResource(R.drawable.check_reject);
        } else {
            viewHolder.imgCheck.setImageResource(R.drawable.check);
        }

        // The counter shows for every info-request, and for complete or manager-approval only
        // while tenant_feedback is empty; each branch sets visibility so a recycled row does not
        // keep the old state.
        if (status.equals("info-request")) {
            viewHolder.lblCount.setVisibility(View.VISIBLE);
        } else if (status.equals("complete") || status.equals("manager-approval")) {
            if (tenant_feedback.equals("")) {
                viewHolder.lblCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.lblCount.setVisibility(View.GONE);
            }
        } else {
            viewHolder.lblCount.setVisibility(View.GONE);
        }

        // job_images is expected as an object with an "images" array; only its first element is
        // read, and its "name" and "folderpath" are joined, so folderpath "jobs/7" and name
        // "a.jpg" give "jobs/7/a.jpg", while an empty array gives "/".
        try {
            imageName = "";
            folderPath = "";
            JSONObject jobImagesJson = new JSONObject(job_images);
            JSONArray arrJSONImages = jobImagesJson.getJSONArray("images");
            if (arrJSONImages.length() > 0) {
                for (Map.Entry<String, String> entry : Common.jsonToMap(arrJSONImages.getString(0)).entrySet()) {
                    String key = Common.cstring(String.valueOf(entry.getKey()));
                    String value = Common.cstring(String.valueOf(entry.getValue()));
                    if (key.equals("name")) {
                        imageName = value;
                    }
                    if (key.equals("folderpath")) {
                        folderPath = value;
                    }
                }
            }
            imageName = folderPath + "/" + imageName;
        } catch (Exception e) {
            imageName = "";
            Log.d("Json", e.getMessage().toString());
        }

        // The resolved path, or "" after a failure, is handed to the shared Picasso helper
        // together with this row's image view.
        Common.downloadImagePicasso(context, myapplication, viewHolder.imgJob, imageName, false, null, false);
    }
}
