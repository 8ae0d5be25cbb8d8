package tenant.ourproperty.com.ourtenant;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;

import general.Actions;
import tenant.ourproperty.com.ourtenant.common.Common;
import tenant.ourproperty.com.ourtenant.models.Ledgers;
import tenant.ourproperty.com.ourtenant.models.PaymentCharges;
import tenant.ourproperty.com.ourtenant.models.Property;
import tenant.ourproperty.com.ourtenant.models.TenantLease;
import tenant.ourproperty.com.ourtenant.models.UserAccounts;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzPayScratchTest {
    static void dump(View v, String ind, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(ind).append(v.getClass().getSimpleName()).append(" '").append(((TextView) v).getText()).append("'\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ", sb);
    }
    static void shot(android.app.Activity a, String name) throws Exception {
        View d = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/pay/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        StringBuilder sb = new StringBuilder(); dump(d, "", sb); System.out.println("=== " + name + "\n" + sb);
    }
    void data(Context c) {
        Common.user_id = 5; Common.setUserid(c, 5); Common.setProperty(c, 10);
        ContentValues p = new ContentValues();
        p.put("id", 10); p.put("property_address1", "12 Main St"); p.put("property_suburb", "Town"); p.put("property_tenant", "5"); p.put("period", "Weekly"); p.put("rent", 450.0); p.put("payment_map", 1);
        c.getContentResolver().insert(Property.getInstance().CONTENT_URI(), p);
        p = new ContentValues(); p.put("id", 11); p.put("property_address1", "3 Side St"); p.put("property_suburb", "Town"); p.put("property_tenant", "5");
        c.getContentResolver().insert(Property.getInstance().CONTENT_URI(), p);
        ContentValues l = new ContentValues();
        l.put("id", 100); l.put("property_id", 10); l.put("tenant_id", 5); l.put("rent", 450.0); l.put("period", "Weekly"); l.put("amount_due", 120.0);
        l.put("due_date", "2030-05-01"); l.put("paidto_date", "2030-04-24"); l.put("last_paid", "2030-04-20"); l.put("lease_start", "2020-01-01");
        c.getContentResolver().insert(TenantLease.getInstance().CONTENT_URI(), l);
        ContentValues ch = new ContentValues();
        ch.put("id", 1000); ch.put("leaseid", 100); ch.put("property_id", 10); ch.put("from_ref", 5); ch.put("status", 0); ch.put("payment_type", "RE"); ch.put("amount", 450.0); ch.put("charge_date", "2030-05-01"); ch.put("ref", "CH1");
        c.getContentResolver().insert(PaymentCharges.getInstance().CONTENT_URI(), ch);
        ContentValues u = new ContentValues(); u.put("id", 5); u.put("name", "Ann"); u.put("payment_method", "dd");
        c.getContentResolver().insert(tenant.ourproperty.com.ourtenant.models.User.getInstance().CONTENT_URI(), u);
        ContentValues a = new ContentValues(); a.put("id", 1); a.put("user_id", 5); a.put("acc_type", "B"); a.put("state", 1); a.put("selected", "y"); a.put("acc_no", "12345678"); a.put("acc_name", "Ann"); a.put("acc_bsb", "123-456"); a.put("cc_ref", "R1"); a.put("signed", "2024-01-01 00:00:00");
        c.getContentResolver().insert(UserAccounts.getInstance().CONTENT_URI(), a);
        for (int i = 1; i <= 2; i++) { ContentValues g = new ContentValues(); g.put("id", i); g.put("property_id", 10); g.put("created", "2030-0" + i + "-01"); g.put("description", "Rent " + i); g.put("amount", 450.5 * i); g.put("balance", 1234.5 * i);
            c.getContentResolver().insert(Ledgers.getInstance().CONTENT_URI(), g); }
    }
    @Test public void screens() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        data(c);
        PaymentActivityNew n = Robolectric.buildActivity(PaymentActivityNew.class).setup().get();
        shot(n, "new");
        n.findViewById(R.id.payment_contentlayoutbtn_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shot(n, "new_account");
        PaymentActivity o = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shot(o, "old");
        RentLedgerActivity r = Robolectric.buildActivity(RentLedgerActivity.class).setup().get();
        shot(r, "ledger");
        System.out.println("ledger rows " + ((ListView) r.findViewById(R.id.rentledger_list)).getAdapter().getCount());
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        shot(t, "sms");
        HashMap<String, String> m = new HashMap<>(); m.put("accname", "Ann B"); m.put("bsb", "123-456");
        Intent i = new Intent(c, EDDRWebviewActivity.class).putExtra("MAP_PARAMS", m);
        EDDRWebviewActivity e = Robolectric.buildActivity(EDDRWebviewActivity.class, i).setup().get();
        WebView w = e.findViewById(R.id.eddr_webview);
        System.out.println("eddr url " + shadowOf(w).getLastLoadedUrl() + " data " );
    }
}
