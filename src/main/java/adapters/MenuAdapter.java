/*
 * Supplies the tiles of a menu grid from a fixed array of Menu entries, and reuses recycled rows
 * through a ViewHolder kept in each row's tag. For each position, getView sets the title and icon
 * and resets the row's styling. It then picks a style by testing the entry's identification name
 * against a fixed chain of conditions, and the first match wins. Several branches look up a count
 * in the shared map under a fixed key and show the badge only when that count is above zero. The
 * map is read on every bind, so it must be filled before the grid draws, and later changes appear
 * only when rows are bound again.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.common.Common;

public class MenuAdapter extends BaseAdapter {

    private final Context mContext;
    private final Menu[] menus;
    /**
     * Counts are keyed by fixed names such as MAINTENANCE_COUNT and ARREAR_COUNT, and a missing
     * key leaves that tile's badge hidden. The constructor keeps this reference rather than
     * building its own map.
     */
    private final HashMap<String, Integer> mapCount;

    public MenuAdapter(Context context, Menu[] menus, HashMap<String, Integer> mapCount) {
        this.mContext     = context;
        this.menus        = menus;
        this.mapCount     = mapCount;
    }

    @Override
    public int getCount() {
        // There is one tile per array entry. Every entry must be non-null, because getView reads
        // each entry's name straight away.
        return menus.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is exposed, so any click handling has to map the position
        // back to the menu array itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Menu menu = menus[position];

        LinearLayout newView = new LinearLayout(mContext);
        newView.setOrientation(LinearLayout.VERTICAL);

        View mView = convertView;
        ViewHolder viewHolder = null;
        // A null convertView means there is no row to recycle. In that case the tile layout is
        // inflated, its three child views are looked up once, and they are kept in the tag so
        // later binds skip findViewById.
        if(mView==null){
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            mView = layoutInflater.inflate(R.layout.activity_main_sub, null);
            ImageView imgViewIcon = (ImageView)mView.findViewById(R.id.mainmenu_imageview);
            TextView txtViewTitle = (TextView)mView.findViewById(R.id.mainmenu_name);
            TextView mainMenuCount = (TextView)mView.findViewById(R.id.mainmenu_lblcount);
            viewHolder = new ViewHolder(txtViewTitle,imgViewIcon,position, mainMenuCount);
            mView.setTag(viewHolder);
        }
        else{
            viewHolder = (ViewHolder) mView.getTag();
        }

        viewHolder.nameTextView.setText(menu.getName());
        viewHolder.imageView.setImageResource(menu.getImage());
        // Styling keys off this name rather than the displayed title from getName, so the two can
        // differ.
        String identificationName = menu.getIdentificationName();

        // Reset to the default background, a hidden badge of default width and an untinted icon on
        // every bind, because some branches change them. Without the reset, a recycled row would
        // keep them on another tile.
        mView.setBackground(mContext.getDrawable(R.drawable.rounded_corner));
        viewHolder.countTextView.setVisibility(View.INVISIBLE);
        // Only a Ledger tile gets the fixed 65dp badge width. Restoring WRAP_CONTENT here stops
        // that width carrying over to whatever tile the row shows next.
        viewHolder.countTextView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.imageView.clearColorFilter();

        // The tests run in this order and the first hit wins. A name containing Emergency is
        // styled as emergency even if it also starts with Entry or Cleaning. equals needs an exact
        // match, while contains and startsWith accept longer names.
        if(identificationName.equals("Maintenance")){
            // Each matched branch restores the text colour and both alphas to full, because the
            // recycled row may have been greyed and faded by the final else branch.
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            // Without this key the badge stays hidden by the reset above. With a count of zero or
            // less it is hidden explicitly.
            if(mapCount.containsKey("MAINTENANCE_COUNT")) {
                int count = mapCount.get("MAINTENANCE_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count)));
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.contains("Emergency")){
            viewHolder.nameTextView.setTextColor(Color.WHITE);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            // Emergency tiles swap the reset background for the emergency drawable and use white
            // text on it. They never show a badge.
            mView.setBackground(mContext.getDrawable(R.drawable.rounded_corner_emergency));
        }else if(identificationName.contains("Ledger")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            if(mapCount.containsKey("ARREAR_COUNT")) {
                int count = mapCount.get("ARREAR_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    // The Ledger badge shows days rather than a bare number: a count of 1 gives "1
                    // day" and a count of 3 gives "3 days".
                    String stringCount = (count > 1) ? " days" : " day";
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count + stringCount)));
                    ViewGroup.LayoutParams params = viewHolder.countTextView.getLayoutParams();
                    // The longer text gets a fixed width of 65dp, converted to pixels for the
                    // screen density. setLayoutParams then makes the view apply the new width.
                    int textWidth = (int) Common.convertDpToPixel(65, mContext);
                    params.width = textWidth;
                    viewHolder.countTextView.setLayoutParams(params);
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.startsWith("Entry")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            if(mapCount.containsKey("ENTRY_NOTICES_COUNT")) {
                int count = mapCount.get("ENTRY_NOTICES_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count)));
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.startsWith("Cleaning")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            if(mapCount.containsKey("CLEANING_LIST_UNSEEN_COUNT")) {
                int count = mapCount.get("CLEANING_LIST_UNSEEN_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count)));
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.startsWith("Inspections")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            if(mapCount.containsKey("ROUTINE_INSPECTIONS_COUNT")) {
                int count = mapCount.get("ROUTINE_INSPECTIONS_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count)));
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.equals("Invoice")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            if(mapCount.containsKey("INVOICE_COUNT")) {
                int count = mapCount.get("INVOICE_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count)));
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.equals("Lease")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            if(mapCount.containsKey("LEASE_COUNT")) {
                int count = mapCount.get("LEASE_COUNT");
                if(count > 0) {
                    viewHolder.countTextView.setVisibility(View.VISIBLE);
                    viewHolder.countTextView.setText(Common.cstring(String.valueOf(count)));
                }else{
                    viewHolder.countTextView.setVisibility(View.INVISIBLE);
                }
            }
        }else if(identificationName.startsWith("General")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            // General tiles tint the icon with a fixed colour. The clearColorFilter call in the
            // reset removes this tint when the row is reused for another tile.
            Common.setColorFilter(viewHolder.imageView, "#29497a");
        }else if(identificationName.startsWith("Open") || identificationName.startsWith("For Rent") || identificationName.startsWith("Applications")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.nameTextView.setAlpha(1);
            viewHolder.imageView.setAlpha(1f);
            Common.setColorFilter(viewHolder.imageView, "#29497a");
            // These tiles (Opens, and the second grid's For Rent, Open Homes and Applications)
            // never show a count badge.
            viewHolder.countTextView.setVisibility(View.INVISIBLE);
        }else{

            // Unrecognised menu entries are shown faded
            mView.setBackground(mContext.getDrawable(R.drawable.rounded_corner));
            // The title turns grey and both the title and the icon drop to half alpha. No badge or
            // tint applies here, since the reset already cleared them.
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.nameTextView.setAlpha((float) 0.5);
            viewHolder.imageView.setAlpha((float) 0.5);

        }

        return mView;
    }

    /**
     * Holds the looked-up child views of one tile row. It travels with the row in its tag, so the
     * views bound here always belong to the row being returned.
     */
    private class ViewHolder{
        private final TextView nameTextView;
        private final ImageView  imageView;
        private final TextView countTextView;
        private int position;

        public ViewHolder(TextView nameTextView, ImageView  imageView, int pos, TextView countTextView) {
            this.nameTextView = nameTextView;
            this.imageView = imageView;
            this.position = pos;
            this.countTextView = countTextView;
        }
    }

}
