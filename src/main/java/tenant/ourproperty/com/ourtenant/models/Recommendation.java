/*
 * Reads recommendation text from a local "recommendation" table through one shared singleton. A
 * row is looked up by its pair of area and problem ids. getRecommendation chooses the plain or
 * language-suffixed text column from Common.APP_LANGUAGE. BIND returns null, so this model builds
 * no write operation from server data.
 */
package tenant.ourproperty.com.ourtenant.models;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;

public class Recommendation extends Model {

    public int area_id;
    public int problem_id;
    public String recommendation;
    public String recommendation_zh;
    public String recommendation_vi;

    public final static String COLUMN_NAME_PROBLEM_ID = "problem_id";
    public static final String COLUMN_NAME_AREA_ID = "area_id";
    public static final String COLUMN_NAME_RECOMMENDATION = "recommendation";
    public static final String COLUMN_NAME_RECOMMENDATION_ZH = "recommendation_zh";
    public static final String COLUMN_NAME_RECOMMENDATION_VI = "recommendation_vi";
    private static final Recommendation ourInstance = new Recommendation();

    public static Recommendation getInstance() {
        return ourInstance;
    }

    private Recommendation() {
    }


    @Override
    public String TABLE_NAME() {
        return "recommendation";
    }

    @Override
    public String PRIMARY_KEY() {
        // No single key column is given; getRecommendation identifies a row by area_id and
        // problem_id together.
        return null;
    }

    @Override
    public String DIR_NAME() {
        return "recommendation";
    }

    @Override
    public String ITEM_NAME() {
        return "recommendation";
    }


    @Override
    public String[] PROJECTION() {
        // Lists the base text column and both language variants alongside the two ids.
        String[] PROJECTION = new String[]{COLUMN_NAME_AREA_ID, COLUMN_NAME_PROBLEM_ID, COLUMN_NAME_RECOMMENDATION,COLUMN_NAME_RECOMMENDATION_ZH,COLUMN_NAME_RECOMMENDATION_VI};

        return PROJECTION;
    }

    /**
     * Returns the first matching row's text, or an empty string when nothing matches. Example:
     * with APP_LANGUAGE "vi", area 2 and problem 5, it queries recommendation_vi where area_id=2
     * and problem_id=5.
     */
    public String getRecommendation(Context context, int area_id, int problem_id) {
        String where = COLUMN_NAME_AREA_ID + "=" + area_id + " and " + COLUMN_NAME_PROBLEM_ID + "=" + problem_id;
        ContentResolver cr = context.getContentResolver();

        String[] columns = new String[]{Recommendation.COLUMN_NAME_RECOMMENDATION};
        String language = Common.APP_LANGUAGE;
        // Use the language-specific column (e.g. recommendation_zh) when an app language is set
        if (!language.equals("")) {
            columns[0] = columns[0] + "_" + Common.APP_LANGUAGE;
        }
        Cursor cursor = cr.query(CONTENT_URI(), columns, where, null, null);

        String recommendation = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Index 0 is the text column, because the query selects exactly one column.
                recommendation = Common.cstring(cursor.getString(0));
            }

            cursor.close();
        }

        return recommendation;
    }

    @Override
    public ContentProviderOperation BIND(ContentProviderOperation.Builder builder, JSONObject data, Cursor cursor) throws Exception {
        return null;
    }
}
