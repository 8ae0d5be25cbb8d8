/*
 * Runs the tenant home screen: a drawer, a toolbar and two grids of menu tiles that open the
 * feature activities, with badge counts read from the local provider through cursor loaders.
 * onCreate wires the views, starts the loaders, registers a broadcast Receiver and the Intercom
 * user, and starts a version check. onLoadFinished fills the drawer header, puts each count into
 * the shared mapCount and then rebuilds the tile adapter. Sync broadcasts and pull-to-refresh
 * rerun the loaders. The drawer handles logout, support, help and language switching.
 * VersionUpdateTask fetches a version file and keeps its fields in activity fields, which
 * showVerionUpdatePopup then reads.
 */
package tenant.ourproperty.com.ourtenant;

import adapters.Menu;
import adapters.MenuAdapter;
import adapters.ViewPagerAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import general.Actions;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.common.ExpandableHeightGridView;
import tenant.ourproperty.com.ourtenant.models.Arrears;
import tenant.ourproperty.com.ourtenant.models.Client;
import tenant.ourproperty.com.ourtenant.models.EntryNotice;
import tenant.ourproperty.com.ourtenant.models.Inspections;
import tenant.ourproperty.com.ourtenant.models.Invoice;
import tenant.ourproperty.com.ourtenant.models.Lease;
import tenant.ourproperty.com.ourtenant.models.Maintenance;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.Settings;
import tenant.ourproperty.com.ourtenant.models.User;
import tenant.ourproperty.com.ourtenant.provider.TenantProvider;

/**
 * Implements the three callbacks that onCreate hands to its views and LoaderManager: drawer item
 * selection, swipe-to-refresh, and cursor loading for the request ids declared below.
 */
public class MainActivity_new extends OurTenantActivity implements
        NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Application object cast from getApplicationContext in onCreate and used for the locale,
     * online checks and image caches. It must be set before the menus are built, because
     * getMenuName reads its locale.
     */
    MyApplication myapplication;

    /**
     * gridView holds the nine tenancy tiles that carry count badges. gridViewNew holds the three
     * extra tiles and is visible in both layouts chosen by showMenus.
     */
    private ExpandableHeightGridView gridView,gridViewNew;
    /**
     * Each array is in the same order as its grid, because the click handlers index it with the
     * clicked position.
     */
    private Menu[] menus,menusnew;

    /**
     * Assigned only in onLoadFinished, when a count query returns a row, so it stays null until
     * the first count arrives.
     */
    private MenuAdapter menuAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    TenantProvider.TenantDatabase mDatabaseHelper;
    /**
     * Loader ids. Each value selects one case in onCreateLoader and the matching case in
     * onLoadFinished, so a new id needs a case in both methods.
     */
    private final static int REQUEST_DELETE_CLIENTS = 1;
    private final static int REQUEST_READ_USERS = 2;
    private final static int REQUEST_ENTRY_NOTICES_COUNT = 3;
    private final static int REQUEST_ROUTINE_INSPECTIONS_COUNT = 4;
    private final static int REQUEST_CLEANINGLIST_UNSEEN_COUNT = 5;
    private final static int REQUEST_MAINTENANCE_COUNT = 6;
    private final static int REQUEST_INVOICE_COUNT = 7;
    private final static int REQUEST_ARREAR_COUNT = 8;
    private final static int REQUEST_LEASE_COUNT = 9;

    /**
     * Badge counts keyed by names such as MAINTENANCE_COUNT and passed whole to every MenuAdapter.
     * The map is static, so all instances of this activity share it; restartLoader clears it
     * before reloading.
     */
    private final static HashMap<String, Integer> mapCount = new HashMap<>();
    private ImageView imguser;
    private ImageView mainmenu_imgsync,toolbar_imageuser,toolbar_imgReward;
    private TextView toolbar_lbluser;
    private View viewline;

    private TextView txtusername, txtuseremail,txtSqlite,lblInterComCount;
    private Toolbar toolbar;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    /**
     * Registered near the end of onCreate and unregistered in onDestroy.
     */
    private Receiver receiver = null;
    /**
     * These four fields are filled by VersionUpdateTask.onPostExecute just before it calls
     * showVerionUpdatePopup, which reads them.
     */
    String responseversionName="";
    String features = "";
    String force_update = "",force_update_below="";

    /**
     * Welcome pager that showMenus shows in place of the main grid when the tenant has no
     * property.
     */
    private RelativeLayout layoutViewPager;
    private ViewPager viewPager;
    /**
     * Number of pager pages; dots holds one indicator image per page.
     */
    private int dotscount;
    private ImageView[] dots;
    private LinearLayout sliderDotspanel;

    /**
     * Builds a CursorLoader for the given id; an id with no case returns a loader with no URI set.
     * Each count case puts the query from Common.getNotificationCountQuery in the selection and
     * the marker __RAW_QUERY__ in the sort order, so the provider receives both together.
     * onLoadFinished then reads the cnt column of the first row.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        CursorLoader cursorLoader = new CursorLoader(this);
        switch (i) {
            // The delete runs here, when the loader is created, before the loader queries the same
            // URI. onLoadFinished then finishes the activity if no client rows remain.
            case REQUEST_DELETE_CLIENTS: {
                Client client = Client.getInstance();
                cursorLoader.setUri(client.CONTENT_URI());
                getContentResolver().delete(cursorLoader.getUri(), null, null);
            } break;
            case REQUEST_READ_USERS: {
                User user = User.getInstance();
                cursorLoader.setUri(user.CONTENT_URI());
                // Selects only the signed-in user's row: a stored user id of 42 gives the
                // selection id=42.
                cursorLoader.setSelection("id="+String.valueOf(Common.getUserid(getApplicationContext())));
                cursorLoader.setProjection(user.PROJECTION());
            } break;
            case REQUEST_ENTRY_NOTICES_COUNT:
                EntryNotice entryNotice = EntryNotice.getInstance();
                cursorLoader.setUri(entryNotice.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("ENTRYNOTICE"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                break;
            case REQUEST_ROUTINE_INSPECTIONS_COUNT:
                Inspections inspections = Inspections.getInstance();
                cursorLoader.setUri(inspections.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("INSPECTIONS"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                cursorLoader.setProjection(new String[] { "cnt" });
                break;
            case REQUEST_CLEANINGLIST_UNSEEN_COUNT:
                // Uses the same Inspections URI as the case above; only the key passed to Common
                // differs.
                Inspections cleaningInspections = Inspections.getInstance();
                cursorLoader.setUri(cleaningInspections.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("CLEANING"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                cursorLoader.setProjection(new String[] { "cnt" });
                break;
            case REQUEST_MAINTENANCE_COUNT:
                Maintenance maintenance = Maintenance.getInstance();
                cursorLoader.setUri(maintenance.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("MAINTENANCE"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                cursorLoader.setProjection(new String[] { "cnt" });
                break;
            case REQUEST_INVOICE_COUNT:
                Invoice invoice = Invoice.getInstance();
                cursorLoader.setUri(invoice.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("INVOICE"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                cursorLoader.setProjection(new String[] { "cnt" });
                break;
            case REQUEST_ARREAR_COUNT:
                Arrears arrears = Arrears.getInstance();
                cursorLoader.setUri(arrears.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("LEDGER"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                cursorLoader.setProjection(new String[] { "cnt" });
                break;
            case REQUEST_LEASE_COUNT:
                Lease lease = Lease.getInstance();
                cursorLoader.setUri(lease.CONTENT_URI());
                cursorLoader.setSelection(Common.getNotificationCountQuery("LEASE"));
                cursorLoader.setSortOrder("__RAW_QUERY__");
                cursorLoader.setProjection(new String[] { "cnt" });
                break;
        }
        return cursorLoader;
    }
    /**
     * Pairs with registerReceiver in onCreate, so broadcasts no longer reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    /**
     * Applies each finished query to the screen. Every count case reads cnt from the first row,
     * stores it under its own key in mapCount and sets a new MenuAdapter built from the whole map,
     * so counts delivered by earlier loaders stay on their tiles. An empty cursor leaves both the
     * map and the adapter unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case REQUEST_DELETE_CLIENTS:
                // An empty client table after the delete in onCreateLoader ends this activity.
                if(cursor.getCount() == 0) {
                    finish();
                }
                break;
            case REQUEST_READ_USERS:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    User users = User.getInstance();
                    String image_user = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("profile_picture")));
                    String user_name = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    // Also takes the app language from the stored user row and applies it to the
                    // application, so the locale follows the account each time the user row
                    // reloads.
                    String lastname = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("lastname")));Common.APP_LANGUAGE = users.getShortLanguageName(Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("language"))));
                    myapplication.initLocale(Common.APP_LANGUAGE);
                    // The last name is appended only when it is present: name Jo with last name
                    // Lee gives Jo Lee, while an empty last name leaves Jo.
                    if(!"".equals(lastname))
                        user_name= user_name + " " + lastname;

                    String useremail = Common.cstring(cursor.getString(cursor.getColumnIndexOrThrow("email")));

                    txtusername.setText(user_name);
                    toolbar_lbluser.setText(user_name);
                    txtuseremail.setText(useremail);

                    Log.d("userimage_url:", image_user);
                    // Stored in Common, so the three-second check in onCreate can tell that the
                    // user row has loaded.
                    Common.USER_NAME = user_name;
                    Common.USER_IMAGE_URL = image_user;
                    // Loads the same picture into the drawer header image and into the toolbar
                    // avatar.
                    Common.downloadImagePicasso(getApplicationContext(),myapplication,imguser,image_user,false,null,false,2);
                    Common.downloadImagePicasso(getApplicationContext(),myapplication,toolbar_imageuser,image_user,false,null,false,2);
                }
                break;

            case REQUEST_ENTRY_NOTICES_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("ENTRY_NOTICES_COUNT",count);
                    // Replacing the adapter, instead of notifying the old one, makes the grid
                    // redraw every tile from the current map.
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;

            case REQUEST_ROUTINE_INSPECTIONS_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("ROUTINE_INSPECTIONS_COUNT",count);
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;

            case REQUEST_CLEANINGLIST_UNSEEN_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("CLEANING_LIST_UNSEEN_COUNT",count);
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;

            case REQUEST_MAINTENANCE_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("MAINTENANCE_COUNT",count);
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;
            case REQUEST_INVOICE_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("INVOICE_COUNT",count);
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;

            case REQUEST_ARREAR_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("ARREAR_COUNT",count);
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;
            case REQUEST_LEASE_COUNT:
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int count = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
                    mapCount.put("LEASE_COUNT",count);
                    menuAdapter = new MenuAdapter(this,menus,mapCount);
                    gridView.setAdapter(menuAdapter);
                }
                break;

        }
    }

    /**
     * Loads the current user and saves its email under SHARED_INTERCOM_USERMAIL, so Receiver can
     * later detect that the account changed. It then registers that identity with Intercom, shows
     * the current unread count at once, and listens for further count changes.
     */
    private void registerIntercomUser(){
        User user = User.getInstance();
        user.load(getApplicationContext(),Common.getUserid(getApplicationContext()));
        Common.setSharedValues(getApplicationContext(),Common.SHARED_INTERCOM_USERMAIL,user.email);
        UserAttributes attributes = new UserAttributes.Builder()
                .withEmail(user.email)
                .withName(user.name).build();
        Registration registration = Registration.create()
                .withEmail(user.email)
                .withUserAttributes(attributes);
        Intercom.client().registerIdentifiedUser(registration);
        Intercom.client().handlePushMessage();
        // Reads the count once, so the badge is correct before any listener update arrives.
        int count =  Intercom.client().getUnreadConversationCount();
        showIntercomCount(count);
        Intercom.client().addUnreadConversationCountListener(unreadConversationCountListener);
    }
    /**
     * A count of zero or below hides the badge; any positive count is shown as its number, so 3
     * shows "3".
     */
    private void showIntercomCount(int count){
        if(count > 0){
            lblInterComCount.setVisibility(View.VISIBLE);
            lblInterComCount.setText(String.valueOf(count));
        }else
            lblInterComCount.setVisibility(View.GONE);
    }
    /**
     * Error text from the launching intent's ERROR extra, read by the delayed check in onCreate.
     */
    private String IntentErrorValue = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Marks the user as logged in; logout in onNavigationItemSelected sets the same value back
        // to 0.
        Common.setSharedValues(getApplicationContext(),Common.IS_LOGIN_SHARED,"1");
        // After 100 ms, shows the intent's ERROR extra in a dialog. When there is no such extra,
        // getStringExtra returns null, equals throws, and the empty catch means no dialog is
        // shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent mIntent = getIntent();
                if (mIntent != null) {
                    try {
                        IntentErrorValue = mIntent.getStringExtra("ERROR");
                        if (!IntentErrorValue.equals("")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity_new.this);
                            alert.setTitle("Exception");
                            alert.setMessage(IntentErrorValue);
                            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog errorDialog = alert.create();
                            errorDialog.show();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        },100);


        mainmenu_imgsync = (ImageView) findViewById(R.id.mainmnu_imgsync);
        mDatabaseHelper = new TenantProvider.TenantDatabase(this);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mainmenu_swipe);
        swipeRefreshLayout.setOnRefreshListener(this);
        Common.user_id = Common.getUserid(getApplicationContext());
        // With no stored user id, the login screen is started and finish is called. finish does
        // not end this method, so the rest of the setup below still runs.
        if (Common.getUserid(getApplicationContext()) == 0) {
            Intent i = new Intent(MainActivity_new.this, LoginActivity.class);
            startActivity(i);
            finish();
        }

        myapplication = (MyApplication) getApplicationContext();
        toolbar_imageuser = findViewById(R.id.toolbar_imageuser);
        toolbar_lbluser = findViewById(R.id.toolbar_lbluser);
        toolbar_imgReward = findViewById(R.id.toolbar_imgReward);
        // The visibility constant comes from Common.showReWard, and Receiver recomputes it after
        // each sync ends.
        toolbar_imgReward.setVisibility(Common.showReWard());
        toolbar_imgReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Common.openReward();
            }
        });

        SyncUtils.TriggerRefresh();

        gridView = (ExpandableHeightGridView) findViewById(R.id.mainmenu_gridview);
        gridViewNew = (ExpandableHeightGridView) findViewById(R.id.mainmenu_gridviewnew);
        viewline = findViewById(R.id.mainmenu_viewline);
        viewline.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);


        gridView.setExpanded(true);
        gridViewNew.setExpanded(true);

        // Each Menu gets a display label from getMenuName and a fixed identification name that the
        // click handler matches. The order here is both the order on screen and the index used on
        // click.
        menus = new Menu[]{

                new Menu(getMenuName("Emergency_Repairs"), "Emergency Repairs", R.drawable.mainmenu_emergency),
                new Menu(getMenuName("Maintenance"), "Maintenance", R.drawable.mainmenu_maintenance),
                new Menu(getMenuName("Rent_Ledger"), "Rent Ledger", R.drawable.mainmenu_rent),
                new Menu(getMenuName("Lease"), "Lease", R.drawable.mainmenu_lease),
                new Menu(getMenuName("Inspections"), "Inspections", R.drawable.mainmenu_inspections),
                new Menu(getMenuName("Entry_Notices"), "Entry Notices", R.drawable.mainmenu_entrynotes),
                new Menu(getMenuName("General_Requests"), "General Requests", R.drawable.mainmenu_generalrequest),
                new Menu(getMenuName("Cleaning_Lists"), "Cleaning Lists", R.drawable.mainmenu_cleaninglists),
                new Menu(getMenuName("Invoice"), "Invoice", R.drawable.mainmenu_invoice)
        };

        menusnew = new Menu[]{

                new Menu(getMenuName("For_Rent"), "For Rent",R.drawable.mainmenu_maintenance),
                new Menu(getMenuName("Open_Homes"), "Open Homes", R.drawable.mainmenu_maintenance),
                new Menu(getMenuName("Applications"), "Applications", R.drawable.mainmenu_rent),

        };
        // The extra tiles share mapCount, but onLoadFinished never rebuilds their adapter.
        MenuAdapter menuAdapterNew = new MenuAdapter(this,menusnew,mapCount);
        gridViewNew.setAdapter(menuAdapterNew);

        // Dispatches on the tile's identification name. Maintenance must match exactly; the others
        // match by lower-case prefix or substring. For example, Rent Ledger matches through
        // contains("ledger") and opens PaymentActivityNew.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Menu menu = menus[position];
                menuAdapter.notifyDataSetChanged();
                if (menu.getIdentificationName().equals("Maintenance")) {
                    // Maintenance and Emergency Repairs open only when this Property call returns
                    // 0; any other result makes the tap do nothing. The boolean argument is false
                    // for the Maintenance tile and true for the Emergency Repairs tile.
                    if (Property.getInstance().loadPropertyMantainenceDisabled(getApplicationContext(), false) == 0) {
                        Intent intent = new Intent(MainActivity_new.this, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                } else if (menu.getIdentificationName().toLowerCase().contains("emergency")) {
                    if (Property.getInstance().loadPropertyMantainenceDisabled(getApplicationContext(), true) == 0) {
                        Intent intent = new Intent(MainActivity_new.this, MaintenanceTabActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Tells the maintenance tab screen that it was opened from the emergency
                        // tile.
                        intent.putExtra("IS_FROM_EMERGENCY", "1");
                        startActivity(intent);
                    }
                } else if (menu.getIdentificationName().toLowerCase().contains("ledger")) {
                    Intent intent = new Intent(MainActivity_new.this, PaymentActivityNew.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("entry")) {
                    Intent intent = new Intent(MainActivity_new.this, EntryNoticeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("cleaning")) {
                    Intent intent = new Intent(MainActivity_new.this, CleaningListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("inspections")) {
                    Intent intent = new Intent(MainActivity_new.this, InspectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("invoice")) {
                    Intent intent = new Intent(MainActivity_new.this, InvoiceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("lease")) {
                    Intent intent = new Intent(MainActivity_new.this, LeaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("general")) {
                    Intent intent = new Intent(MainActivity_new.this, GeneralRequestsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }  else if (menu.getIdentificationName().toLowerCase().startsWith("open")) {
                    Intent intent = new Intent(MainActivity_new.this, OpensWebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        });

        // Open Homes opens OpensWebViewActivity. Applications opens WebViewActivity on the
        // server's tenant applications page, whose address is built from ApiEndPoint.SERVER.
        gridViewNew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Menu menu = menusnew[position];
                if (menu.getIdentificationName().toLowerCase().startsWith("open")) {
                    Intent intent = new Intent(MainActivity_new.this, OpensWebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (menu.getIdentificationName().toLowerCase().startsWith("applications")) {
                    Intent intent = new Intent(MainActivity_new.this, WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("URL",ApiEndPoint.SERVER + "index.php?option=com_jentlacontent&view=tenantapplications&limitstart=0&tmpl=component");
                    startActivity(intent);
                }
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists only after setSupportActionBar, which is why Common.showActionBar
        // is called after it.
        Common.showActionBar(getSupportActionBar(), this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer and the toolbar; syncState sets the toggle icon, which the
        // post further down removes again.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The flag on the language drawer item follows the current Common.APP_LANGUAGE: empty
        // gives the Australian flag, zh the Chinese flag, vi the Vietnamese flag, and any other
        // value keeps the layout's default image. The value is read only once here, so a later
        // change made while loading the user row does not update the flag until the activity is
        // recreated.
        ImageView languageImage = (ImageView) navigationView.getMenu().findItem(R.id.drawer_applanguage).getActionView().findViewById(R.id.imgMenuLanguage);
        if (Common.APP_LANGUAGE.equals("")) {
            languageImage.setImageResource(R.drawable.australia_flag_small);
        } else if (Common.APP_LANGUAGE.equals("zh")){
            languageImage.setImageResource(R.drawable.chinese_flag);
        } else if (Common.APP_LANGUAGE.equals("vi")){
            languageImage.setImageResource(R.drawable.viatnam_flag);
        }
        navigationView.setNavigationItemSelectedListener(this);

        String buildtypemsg = getEnvironment();

        // Must be found before registerIntercomUser, which writes the unread count into this view
        // immediately.
        lblInterComCount = navigationView.getMenu().findItem(R.id.drawer_support).getActionView().findViewById(R.id.lblInterComCount);
        registerIntercomUser();


        // getEnvironment returns an empty string, so the first drawer item gets the plain version
        // title.
        if (navigationView.getMenu().getItem(0) != null) {
            if (buildtypemsg.isEmpty()) {
                navigationView.getMenu().getItem(0).setTitle(getString(R.string.Version) + " 1.0.57");
            } else
                navigationView.getMenu().getItem(0).setTitle(getString(R.string.Version) + " 1.0.57 ( " + buildtypemsg + " ) ");
        }



        View headerView = navigationView.getHeaderView(0);
        imguser = (ImageView) headerView.findViewById(R.id.drawer_imguser);
        txtusername = (TextView) headerView.findViewById(R.id.drawer_txtusername);
        txtuseremail = (TextView) headerView.findViewById(R.id.drawer_txtuseremail);
        txtSqlite = (TextView) headerView.findViewById(R.id.drawer_txtSqlite);
        txtSqlite.setVisibility(View.GONE);

        // The database label shows only when Common.IS_CUSTOM_PASSWORD is set. A long press opens
        // SqliteDBViewActivity in a separate task, and returning false leaves the long press
        // unconsumed.
        if(Common.IS_CUSTOM_PASSWORD)
            txtSqlite.setVisibility(View.VISIBLE);

        txtSqlite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SqliteDBViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                startActivity(intent);
                return false;
            }
        });

        // Starts all eight display loaders; each result arrives in onLoadFinished.
        initLoader();

        // The toolbar name and avatar open the drawer, taking the place of the navigation icon
        // that is cleared below.
        toolbar_lbluser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(navigationView);
            }
        });
        toolbar_imageuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(navigationView);
            }
        });

        // Posted so that it runs after the toggle has set its icon above, leaving the toolbar with
        // no navigation icon.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setNavigationIcon(null);
            }
        });

        // Lists the broadcast actions that Receiver handles; the receiver is removed again in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Actions.ACTION_SYNC_START);
        filter.addAction(Actions.ACTION_SYNC_END);
        filter.addAction(Actions.ACTION_REFRESH_ROUTINE_INSPECTION_COUNT);
        filter.addAction(Actions.ACTION_RESTART_ACTIVITY);
        filter.addAction(Actions.ACTION_NOTIFY_PAYMENT_METHOD);
        filter.addAction(Actions.ACTION_REFRESH_MENU);
        receiver = new Receiver();
        registerReceiver(receiver, filter);

        // A registered receiver only sees broadcasts sent after registration, so a sync that was
        // already running is detected through Common.IS_SYNC_PROGRESS.
        if(Common.IS_SYNC_PROGRESS)
            mainmenu_imgsync.setVisibility(View.VISIBLE);

        SyncUtils.FetchAccessToken();
        // After 3 seconds, an empty Common.USER_NAME means onLoadFinished has not yet loaded a
        // user row, so another sync is requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(Common.cstring(Common.USER_NAME).isEmpty()){
                    SyncUtils.TriggerRefresh();
                }

            }
        },3000);
        CheckVersionAvailable();
        Common.showPaymentMethodAlert(MainActivity_new.this);
        layoutViewPager = (RelativeLayout)findViewById(R.id.mainmenu_layoutViewpager);
        layoutViewPager.setVisibility(View.GONE);
        viewPager = (ViewPager)findViewById(R.id.mainmenu_viewPager);
        sliderDotspanel = (LinearLayout)findViewById(R.id.mainmenu_SliderDots);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);

        viewPager.setAdapter(viewPagerAdapter);

        // There is one dot per page. Page 0 starts active, and onPageSelected moves the active
        // dot.
        dotscount = viewPagerAdapter.getCount();
        dots = new ImageView[dotscount];

        for(int i = 0; i < dotscount; i++){
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 8 on the left and 8 on the right of each dot.
            params.setMargins(8,0,8,0);

            sliderDotspanel.addView(dots[i], params);
        }

        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Resets every dot before marking the selected one, so exactly one dot is shown as
                // active.
                for(int i = 0; i< dotscount; i++){
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.nonactive_dot));
                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        showMenus();
    }
    /**
     * With at least one tenant property, the main grid and the divider show and the welcome pager
     * hides. With none, the pager shows and the main grid and the divider hide. The extra grid
     * shows in both cases. This runs at the end of onCreate and on ACTION_REFRESH_MENU.
     */
    private void showMenus(){
        if(Property.getInstance().getTenantProperty(getApplicationContext()).size()> 0){
            gridView.setVisibility(View.VISIBLE);
            gridViewNew.setVisibility(View.VISIBLE);
            viewline.setVisibility(View.VISIBLE);
            layoutViewPager.setVisibility(View.GONE);
        }else{
            layoutViewPager.setVisibility(View.VISIBLE);
            gridViewNew.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            viewline.setVisibility(View.GONE);
        }
    }
    private void initLoader(){
        // initLoader reuses an existing loader with the same id, for example across a
        // configuration change, whereas restartLoader below always runs a new query.
        getLoaderManager().initLoader(REQUEST_READ_USERS, null, this);
        getLoaderManager().initLoader(REQUEST_ENTRY_NOTICES_COUNT, null, this);
        getLoaderManager().initLoader(REQUEST_ROUTINE_INSPECTIONS_COUNT, null, this);
        getLoaderManager().initLoader(REQUEST_CLEANINGLIST_UNSEEN_COUNT, null, this);
        getLoaderManager().initLoader(REQUEST_MAINTENANCE_COUNT, null, this);
        getLoaderManager().initLoader(REQUEST_INVOICE_COUNT, null, this);
        getLoaderManager().initLoader(REQUEST_ARREAR_COUNT, null, this);
        getLoaderManager().initLoader(REQUEST_LEASE_COUNT, null, this);
    }
    private void restartLoader(){
        // Clears mapCount first, so a count whose new query returns no row disappears instead of
        // keeping its old value.
        mapCount.clear();
        getLoaderManager().restartLoader(REQUEST_READ_USERS, null, this);
        getLoaderManager().restartLoader(REQUEST_ENTRY_NOTICES_COUNT, null, this);
        getLoaderManager().restartLoader(REQUEST_ROUTINE_INSPECTIONS_COUNT, null, this);
        getLoaderManager().restartLoader(REQUEST_CLEANINGLIST_UNSEEN_COUNT, null, this);
        getLoaderManager().restartLoader(REQUEST_MAINTENANCE_COUNT, null, this);

        getLoaderManager().restartLoader(REQUEST_INVOICE_COUNT, null, this);
        getLoaderManager().restartLoader(REQUEST_ARREAR_COUNT, null, this);
        getLoaderManager().restartLoader(REQUEST_LEASE_COUNT, null, this);

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The unread-count listener stays attached only while the activity is in the foreground:
        // onResume adds it and onPause removes it.
        Intercom.client().removeUnreadConversationCountListener(unreadConversationCountListener);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Intercom.client().addUnreadConversationCountListener(unreadConversationCountListener);
        Intercom.client().handlePushMessage();
    }
    /**
     * Kept in a field so that the same instance can be removed in onPause.
     */
    private final UnreadConversationCountListener unreadConversationCountListener = new UnreadConversationCountListener() {
        @Override public void onCountUpdate(int count) {
            showIntercomCount(count);
        }
    };


    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Returns true without inflating anything, so the action bar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the selected drawer item, then closes the drawer and returns true for every item,
     * including items that no branch matches.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.drawer_logout) {

            // Logout needs a connection. When offline, only a toast is shown and nothing is
            // cleared.
            if(myapplication.isOnline()) {
                // Removes all client rows from the local provider.
                getContentResolver().delete(Client.getInstance().CONTENT_URI(),null,null);
                try
                {
                    // Removes each device account whose name equals the app_name string. Any
                    // exception here is ignored, so logout continues.
                    AccountManager mAccountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
                    Account[] accounts = mAccountManager.getAccounts();
                    if(accounts != null && accounts.length > 0) {
                        for (int i = 0; i < accounts.length; i++) {
                            Account myAccount = accounts[i];
                            String accountName = getResources().getString(R.string.app_name);
                            if(myAccount.name.equals(accountName)) {
                                mAccountManager.removeAccount(accounts[i], null, null);
                            }
                        }
                    }
                } catch (Exception e){

                }
                // Resets the login flag that onCreate set, and empties both application caches.
                Common.setSharedValues(getApplicationContext(),Common.IS_LOGIN_SHARED,"0");
                myapplication.clearLRUCache();
                myapplication.clearLRUCacheString();
                Common.appendLogFile("::Logout:: Unregister Firebase tokens start");
                // The token is read before removeFirebaseToken, so writeFirebaseToken still
                // receives the current token along with the value 0.
                final String F_ID = Common.getFirebaseToken(getApplicationContext());
                Common.writeFirebaseToken(getApplicationContext(),"0",F_ID);
                // With the user id cleared to 0, a later onCreate sends the user to LoginActivity.
                Common.setUserid(getApplicationContext(), 0);
                Common.removeFirebaseToken(getApplicationContext());
                Common.appendLogFile("::Logout:: Unregister Firebase tokens end");
                Intercom.client().logout();
                Intent i = new Intent(this, LoginActivity.class);
                // LoginActivity receives FORCE_LOGOUT set to 1.
                i.putExtra("FORCE_LOGOUT","1");
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            } else{
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.Unable_to_log_out_Please_ensure_your_internet_connection),Toast.LENGTH_SHORT).show();
            }
        }else if (id == R.id.drawer_debug) {
            // Runs Common.SqliteTask with the tag MAINACTIVITY as an AsyncTask.
            Common.SqliteTask task = new Common.SqliteTask(MainActivity_new.this, "MAINACTIVITY");
            task.execute((Void) null);
        }else if (id == R.id.drawer_support) {
            Intercom.client().displayConversationsList();
        }else if (id == R.id.drawer_help) {

            Intent help = new Intent(this, HelpWebviewActivity.class);
            help.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(help);

        }else if (id == R.id.drawer_applanguage) {

            // Builds and shows the language dialog first. The radio buttons are looked up in the
            // inflated view afterwards and are already live in the shown dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity_new.this);
            LayoutInflater li = (LayoutInflater) MainActivity_new.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View language = li.inflate(R.layout.app_language, null);
            builder.setView(language);
            TextView titleTextView = new TextView(this);
            titleTextView.setText(getString(R.string.App_Language));
            titleTextView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            titleTextView.setPadding(10, 10, 10, 10);
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setTextColor(Color.WHITE);
            titleTextView.setTextSize(20);
            builder.setCustomTitle(titleTextView);
            builder.setNegativeButton(getString(R.string.Cancel), null);
            builder.show();

            RadioGroup radioGroup = (RadioGroup) language.findViewById(R.id.applanguage_radioGroup);
            RadioButton englishButton = (RadioButton) language.findViewById(R.id.applanguage_rdoEng);
            RadioButton chineseButton = (RadioButton) language.findViewById(R.id.applanguage_rdoChinese);
            RadioButton vietnameseButton = (RadioButton) language.findViewById(R.id.applanguage_rdoVietnamese);

            // The current language's button is checked and styled before the listener is attached,
            // so this pre-selection does not trigger a restart.
            if (Common.APP_LANGUAGE.equals("")) {
                englishButton.setChecked(true);
                englishButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.australia_flag, 0);
                englishButton.setTypeface(null, Typeface.BOLD);
                englishButton.setPadding(0, 0, 0, 0);
            } else if (Common.APP_LANGUAGE.equals("zh")) {
                chineseButton.setChecked(true);
                chineseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chinese_flag, 0);
                chineseButton.setTypeface(null, Typeface.BOLD);
                chineseButton.setPadding(0, 0, 0, 0);
            } else if (Common.APP_LANGUAGE.equals("vi")) {
                vietnameseButton.setChecked(true);
                vietnameseButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.viatnam_flag, 0);
                vietnameseButton.setTypeface(null, Typeface.BOLD);
                vietnameseButton.setPadding(0, 0, 0, 0);
            }

            // A choice is matched by the button's visible text, so these three texts must stay
            // exactly as they are in the layout. The new code is applied to the application locale
            // and to Common, saved on the user row with sent cleared, and the activity is
            // restarted so every label reloads in the new language.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton btn = (RadioButton) group.findViewById(checkedId);
                    final int index = Common.cint(checkedId);
                    if (btn != null && index > -1) {
                        if (btn.getText().toString().equals("English")) {
                            myapplication.initLocale("");
                            Common.APP_LANGUAGE = "";
                        } else if (btn.getText().toString().equals("中文")) {
                            myapplication.initLocale("zh");
                            Common.APP_LANGUAGE = "zh";
                        } else if (btn.getText().toString().equals("Tiếng Việt")) {
                            myapplication.initLocale("vi");
                            Common.APP_LANGUAGE = "vi";
                        }

                        // If the text matches none of the three, the language stays unchanged, but
                        // the row is still saved and the activity still restarts.
                        User appUser = User.getInstance();
                        appUser.load(getApplicationContext(), Common.getUserid(getApplicationContext()));
                        appUser.language = Common.APP_LANGUAGE;
                        appUser.sent = "";
                        appUser.update(getApplicationContext());

                        restartActivity();
                    }
                }
            });

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Finishes and relaunches with the same intent, so onCreate runs again and getMenuName and the
     * drawer pick up the new locale.
     */
    public void restartActivity() {
        Intent intent = getIntent();
        finish();

        startActivity(intent);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void showAlert(String message) {
        // Shows the message through Common.showAlert with an empty title.
        Common.showAlert(MainActivity_new.this, "", message);
    }
    @Override
    public void onRefresh() {
        mainmenu_imgsync.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
                SyncUtils.TriggerRefresh();
                restartLoader();
            }
        },100);
    }

    // Builds a multipart upload of the local database for debugging
    public ANRequest setDebugRequest() {
        // The upload carries the database file as a part named after Common.user_id, a data part
        // holding the JSON of params, and a bearer header from Common.access_token.
        String databaseName = mDatabaseHelper.getDatabaseName();
        String versionCode = String.valueOf(24);
        File databaseFile = getApplicationContext().getDatabasePath(databaseName);
        String url = ApiEndPoint.url("TenantSqlite");
        Map<String, String> params = new HashMap<>();
        params.put("UUID", Common.getDeviceId(getApplicationContext()));
        params.put("debug", "1");
        params.put("version", versionCode);
        params.put("build_version", "1.0.57");
        // data is serialized before ApiEndPoint.bodyParameter is called, so the JSON holds only
        // the four entries put above.
        String data = new Gson().toJson(params);
        ApiEndPoint.bodyParameter(params);
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(url);
        builder.addMultipartFile(String.valueOf(Common.user_id), databaseFile);
        builder.addMultipartParameter("data", data);
        builder.addHeaders("Authorization", "Bearer " + Common.access_token);
        builder.setPriority(Priority.HIGH);
        // Only builds the request; sending it is left to the caller.
        return builder.build();
    }

    /**
     * Reacts to the actions registered in onCreate. It was registered without a handler, so
     * onReceive runs on the main thread and may touch views.
     */
    private class Receiver extends BroadcastReceiver {
        private String action = null;
        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            if (action.equals(Actions.ACTION_SYNC_START)) {
                mainmenu_imgsync.setVisibility(View.VISIBLE);
            } else if (action.equals(Actions.ACTION_SYNC_END)) {
                // The end of a sync hides the icon and refreshes the reward icon and the payment
                // alert. It also re-registers Intercom when the user's email, compared ignoring
                // case, no longer matches the one saved by registerIntercomUser.
                mainmenu_imgsync.setVisibility(View.INVISIBLE);
                toolbar_imgReward.setVisibility(Common.showReWard());
                Common.showPaymentMethodAlert(MainActivity_new.this);
                String intercomSavedMail = Common.getSharedIntercomMail(getApplicationContext(),Common.SHARED_INTERCOM_USERMAIL);
                if(!intercomSavedMail.equalsIgnoreCase(User.getInstance().getUserMail(getApplicationContext()))){
                    Intercom.client().logout();
                    registerIntercomUser();
                }

            } else if (action.equals(Actions.ACTION_REFRESH_ROUTINE_INSPECTION_COUNT)) {
                // Zeroes the inspection badge before the reload, so it reads 0 if the new query
                // returns no row.
                mapCount.put("ROUTINE_INSPECTIONS_COUNT",0);
                getLoaderManager().restartLoader(REQUEST_ROUTINE_INSPECTIONS_COUNT, null, MainActivity_new.this);
            } else if (action.equals(Actions.ACTION_RESTART_ACTIVITY)) {
                // Finishes this screen and starts the app's launcher activity in a new task with
                // CLEAR_TOP.
                finish();
                String packageName = context.getPackageName();
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.setFlags(launchIntent.FLAG_ACTIVITY_CLEAR_TOP | launchIntent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else if (action.equals(Actions.ACTION_NOTIFY_PAYMENT_METHOD)) {
                Common.showPaymentMethodAlert(MainActivity_new.this);
            }else if (action.equals(Actions.ACTION_REFRESH_MENU)) {
                // Switches between the grid layout and the pager layout after a change in the
                // tenant's properties.
                showMenus();
            }
        }
    }

    /**
     * Maps a fixed key to its translated label; an unknown key is returned unchanged. When the
     * application locale's language is empty, which is the setting this class uses for English,
     * every space becomes a line break, so a two-word label such as Open Homes shows on two lines.
     */
    private String getMenuName(String menuName){
        boolean isNewLineRequired = false;
        if (myapplication.locale.getLanguage().equals("")){
            //English
            isNewLineRequired = true;
        }
        if(menuName.equals("Emergency_Repairs")){
            menuName = getString(R.string.Emergency_Repairs);
        }else if(menuName.equals("Maintenance")){
            menuName = getString(R.string.Maintenance);
        }else if(menuName.equals("Rent_Ledger")){
            menuName = getString(R.string.Rent);
        }else if(menuName.equals("Lease")){
            menuName = getString(R.string.Lease);
        }else if(menuName.equals("Inspections")){
            menuName = getString(R.string.Inspections);
        }else if(menuName.equals("Entry_Notices")){
            menuName = getString(R.string.Entry_Notices);
        }else if(menuName.equals("General_Requests")){
            menuName = getString(R.string.General_Requests);
        }else if(menuName.equals("Cleaning_Lists")){
            menuName = getString(R.string.Cleaning_Lists);
        }else if(menuName.equals("Invoice")){
            menuName = getString(R.string.Invoice);
        } else if(menuName.equals("Opens")){
            menuName = getString(R.string.Opens);
        } else if(menuName.equals("For_Rent")){
            menuName = getString(R.string.For_Rent);
        } else if(menuName.equals("Open_Homes")){
            menuName = getString(R.string.Open_Homes);
        } else if(menuName.equals("Applications")){
            menuName = getString(R.string.Applications);
        }
        return isNewLineRequired ? menuName.replaceAll(" ","\n") : menuName;
    }

    /**
     * Decides whether to fetch the version file, starting at most one fetch per call. The date
     * setting is written only after a popup is shown. With no stored date, the fetch runs on every
     * launch without an online check. With a stored date, the fetch runs when at least one whole
     * day has passed and the device is online. An empty or unparseable value leaves both dates
     * null, and getDaysDifference turns that into 0.
     */
    private void CheckVersionAvailable(){
        Settings settings = Settings.getInstance();
        settings.name = "VERSION_UPDATE_DATE";
        settings.load(getApplicationContext());

        // Both parses succeed only if the stored value and Common.getCurrentDateTime use this
        // exact pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(Common.cstring(settings.value).isEmpty()){
            new VersionUpdateTask().execute(ApiEndPoint.SERVER + "images/android_version/version.json");
        }

        Date didUpdatedDate = null,todayDate = null;
        try {
            didUpdatedDate = format.parse(settings.value);
            todayDate = format.parse(Common.getCurrentDateTime());
        } catch (Exception e) {
            e.printStackTrace();
        }


        int days =  getDaysDifference(didUpdatedDate,todayDate);
        if(days > 0 && myapplication.isOnline())
            new VersionUpdateTask().execute(ApiEndPoint.SERVER + "images/android_version/version.json");

    }
    /**
     * Counts whole days between the two times, truncated toward zero: 86,400,000 ms apart gives 1,
     * and 86,399,999 ms gives 0. A toDate earlier than fromDate gives zero or a negative number,
     * and either date being null gives 0.
     */
    public static int getDaysDifference(Date fromDate, Date toDate) {
        if (fromDate == null || toDate == null)
            return 0;

        return (int) ((toDate.getTime() - fromDate.getTime()) / (1000 * 60 * 60 * 24));//Days
    }

    /**
     * Downloads the version file on a background thread, then compares it with the installed
     * version on the main thread.
     */
    private class VersionUpdateTask extends AsyncTask<String, String, String> {
        /**
         * Holds the body read in doInBackground; it stays empty when reading fails.
         */
        String Response = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    Log.d("Response: ", "> " + line);
                }

                Response = buffer.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is disconnected and the reader closed whether or not reading
                // succeeded.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return Response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            String currentVersion = "";
            try {
                JSONObject jsonObjectMain = new JSONObject(result);
                // getString returns the entry as text, which is then parsed a second time as an
                // object.
                JSONObject jsonObjectversion = new JSONObject(jsonObjectMain.getString(getApplicationContext().getPackageName()));
                PackageInfo pInfo = null;
                try {
                    pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                currentVersion = pInfo.versionName;

                responseversionName = jsonObjectversion.getString("version");
                force_update = Common.getJSONItem(jsonObjectversion, "force_update");
                force_update_below = Common.getJSONItem(jsonObjectversion, "force_update_below");
                // Drops the first and last character of the notes text: notes of ["Fix
                // login","Dark mode"] become "Fix login","Dark mode", which showVerionUpdatePopup
                // later splits on commas.
                features = jsonObjectversion.getString("notes").substring(1, jsonObjectversion.getString("notes").length() - 1);

                Log.v("Versionname", String.valueOf(compareVersionNames(currentVersion,responseversionName)));
                // Only a strictly newer server version shows the popup and records today's date,
                // and only while this activity is not finishing (a restart checks again).
                if (compareVersionNames(currentVersion,responseversionName) == -1 && !isFinishing()){
                    showVerionUpdatePopup(currentVersion);

                    Settings settings = Settings.getInstance();
                    settings.name = "VERSION_UPDATE_DATE";
                    settings.value = Common.getCurrentDateTime();
                    settings.save(getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Compares dot-separated numeric versions part by part, returning -1 when the first is older,
     * 1 when it is newer and 0 when they are equal. 1.0.57 against 1.0.60 returns -1 at the third
     * part. 1.0 against 1.0.1 matches on the shared parts and returns -1 because it has fewer
     * parts. Each part must parse with Integer.valueOf, which otherwise throws
     * NumberFormatException.
     */
    public int compareVersionNames(String oldVersionName, String newVersionName) {
        int res = 0;
        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");
        // To avoid IndexOutOfBounds
        int maxIndex = Math.min(oldNumbers.length, newNumbers.length);
        for (int i = 0; i < maxIndex; i ++) {
            int oldVersionPart = Integer.valueOf(oldNumbers[i]);
            int newVersionPart = Integer.valueOf(newNumbers[i]);
            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }
        // If versions are the same so far, but they have different length...
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            res = (oldNumbers.length > newNumbers.length)?1:-1;
        }
        return res;
    }

    /**
     * Shows the update dialog from the fields that VersionUpdateTask set. The dialog starts
     * cancellable with a Later button. It becomes forced only when force_update is 1,
     * force_update_below is non-empty and the installed version is older than it: installed 1.0.50
     * with force_update_below 1.0.55 hides Later and blocks cancelling, while 1.0.56 keeps both.
     */
    private void showVerionUpdatePopup(String currentVersion){
        final View updateView = View.inflate(this, R.layout.version_layout, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(updateView);
        // builder.show creates and displays the dialog, so the later calls change a dialog that is
        // already on screen; touches outside never close it.
        final android.app.AlertDialog alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
        TextView message = (TextView) updateView.findViewById(R.id.version_lblMessage);
        TextView update = (TextView) updateView.findViewById(R.id.version_lblUpdate);
        TextView later = (TextView) updateView.findViewById(R.id.version_lblLater);
        TextView feature = (TextView) updateView.findViewById(R.id.version_feature);

        // Each comma-separated item loses its first and last character, which removes the quotes:
        // "Fix login" gives the line "* Fix login". No notes leave one empty item, which is skipped.
        String[] splitedFeatures = features.split(",");
        String featureMessage = "";
        for(String strFeatures:splitedFeatures){
            if (strFeatures.length() < 2) continue;
            featureMessage = featureMessage + "* "+strFeatures.substring(1, strFeatures.length() - 1) + "\n";
        }
        alertDialog.setCancelable(true);
        later.setVisibility(View.VISIBLE);
        if(force_update.equals("1") && !force_update_below.isEmpty() && compareVersionNames(currentVersion,force_update_below) == -1){
            alertDialog.setCancelable(false);
            later.setVisibility(View.GONE);
        }

        feature.setText(featureMessage);
        message.setText("A New version of " + getApplicationContext().getResources().getString(R.string.app_name) + " is available. Please update to version " + responseversionName + " for better performance");
        // Update opens the store app through the market scheme, and falls back to the store's web
        // page when no activity handles that scheme.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                final String appPackageName = getApplicationContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }
    /**
     * Returns an empty string, which onCreate treats as no build-type suffix on the version title.
     */
    private String getEnvironment(){
        return "";
    }

}
