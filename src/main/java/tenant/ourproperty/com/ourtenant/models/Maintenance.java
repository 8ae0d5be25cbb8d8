/*
 * Describes a read-only view over jobs joined to properties. Every projection entry names its
 * table and renames the column back to a plain name. Cursors from the "maintenance" URI therefore
 * expose job_name, property_suburb and so on without table prefixes, while inserts and updates go
 * through Job.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * The maintenance list: jobs joined with their properties (jobs INNER JOIN properties ON
 * jobs.property_id = properties.id). It has no table of its own; TenantProvider builds the join
 * for the "maintenance" path, and every write to jobs notifies this URI too.
 */
public class Maintenance extends Model {
    /**
     * Both tables have id, so the projection names jobs.id explicitly, once as _id for the cursor
     * adapter and once as id.
     */
    public static final String COLUMN_NAME_ID_ = "jobs.id as _id";
    /**
     * Readers look this column up by the alias id, not by jobs.id.
     */
    public static final String COLUMN_NAME_ID = "jobs.id as id";
    public static final String COLUMN_NAME_JOB_UNIQUEID = "jobs.job_uniqueid as job_uniqueid";
    public static final String COLUMN_NAME_JOB_NAME = "jobs.job_name as job_name";
    public static final String COLUMN_NAME_PROPERTY_ADDRESS1 = "properties.property_address1 as property_address1";
    public static final String COLUMN_NAME_PROPERTY_SUBURB = "properties.property_suburb as property_suburb";
    public static final String COLUMN_NAME_JOB_STATUS = "jobs.job_status as job_status";
    public static final String COLUMN_NAME_JOB_IMAGES = "jobs.job_images as job_images";
    public static final String COLUMN_NAME_EMERGENCY_STATUS = "jobs.emergency_status as emergency_status";
    public static final String COLUMN_NAME_TENANT_FEEDBACK = "jobs.tenant_feedback as tenant_feedback";

    private static final Maintenance ourInstance = new Maintenance();

    public static Maintenance getInstance() {
        return ourInstance;
    }

    private Maintenance() {
    }

    @Override
    public String PRIMARY_KEY() {
        // Uses Job's plain column name, not this class's aliased COLUMN_NAME_JOB_UNIQUEID. A key
        // must name a real column, and the "as" form is only valid in a select list.
        return Job.COLUMN_NAME_JOB_UNIQUEID;
    }

    @Override
    public String[] PROJECTION() {
        return new String[]{
                COLUMN_NAME_ID_,
                COLUMN_NAME_ID,
                COLUMN_NAME_JOB_UNIQUEID,
                COLUMN_NAME_JOB_NAME,
                COLUMN_NAME_PROPERTY_ADDRESS1,
                COLUMN_NAME_PROPERTY_SUBURB,
                COLUMN_NAME_JOB_STATUS,
                COLUMN_NAME_JOB_IMAGES,
                COLUMN_NAME_EMERGENCY_STATUS,
                COLUMN_NAME_TENANT_FEEDBACK
        };
    }

    @Override
    public String TABLE_NAME() {
        // TABLE_NAME is jobs while DIR_NAME is maintenance, so the URI path differs from the
        // table, and CONTENT_URI ends in /maintenance.
        return "jobs";
    }

    @Override
    public String DIR_NAME() {
        return "maintenance";
    }

    @Override
    public String ITEM_NAME() {
        return "maintenance";
    }

    /**
     * Jobs are stored through Job; this view is never written, so no operation is built.
     */
    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject item, Cursor cursor) throws Exception {
        return null;
    }
}
