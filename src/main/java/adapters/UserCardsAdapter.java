/*
 * Builds the rows of a list of saved payment methods, each given as a string map, and sends row
 * button presses back to the hosting payment screen. getView reads acc_type: C in either case
 * gives a card row, and anything else gives a bank account row. Each row kind fills its own subset
 * of ViewHolder fields. Both kinds pack a reference, type, amount and commission into the default
 * button's tag, which the click handlers read later before calling PaymentActivityNew. The
 * handlers cast getContext() to PaymentActivityNew, so the adapter must be created with that
 * activity as its context.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tenant.ourproperty.com.ourtenant.PaymentActivityNew;
import tenant.ourproperty.com.ourtenant.R;
import tenant.ourproperty.com.ourtenant.common.Common;

public class UserCardsAdapter extends ArrayAdapter<HashMap<String, String>>{

    public Context context;
    /**
     * The constructor replaces this with the same list it passes to the ArrayAdapter superclass,
     * so getView indexes the rows the superclass counts.
     */
    ArrayList<HashMap<String, String>> userCard_List = new ArrayList<HashMap<String, String>>();
    int layoutResourceId;
    /**
     * These are scratch values overwritten on every getView call. The click handlers capture final
     * local copies instead, because by the time a click arrives these fields hold whichever row
     * was bound last.
     */
    String acc_bsb, acc_name,acc_no,bankcommission;
    String cc_error = "", cref = "" , card_num = "",card_name = "",card_exp = "",card_amount = "",acc_type = "", selected = "";

    public UserCardsAdapter(Context context, int layoutResourceId,
                            ArrayList<HashMap<String, String>> userCard_List) {
        super(context, layoutResourceId, userCard_List);
        this.userCard_List = userCard_List;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        HashMap<String, String> hm = new HashMap<String, String>();

        // Each row map must contain every key read below. A missing key makes the following
        // toString call throw a NullPointerException.
        hm = userCard_List.get(position);
        acc_type = hm.get("acc_type").toString();
        if(acc_type.equalsIgnoreCase("C")){
            if (convertView == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();

                holder.txtcardname = (TextView) row.findViewById(R.id.list_lblcardname);
                holder.txtcardnumber = (TextView) row.findViewById(R.id.list_lblcardnumber);
                holder.txtcardExp = (TextView) row.findViewById(R.id.list_lblexpvalue);
                holder.txtcardpay = (TextView) row.findViewById(R.id.list_payname);
                holder.layout_changecard = (RelativeLayout) row.findViewById(R.id.list_layoutchangecardDEFAULT);
                holder.layout_editcard = (RelativeLayout) row.findViewById(R.id.list_layoutchangecardEDIT);
                holder.layout_removecard = (RelativeLayout) row.findViewById(R.id.list_layoutchangecardREMOVE);
                holder.txtbankcommission = (TextView) row.findViewById(R.id.list_lblbankcommission);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final String account_id = hm.get("account_id").toString();

            card_name = hm.get("card_name").toString();
            card_num = hm.get("card_num").toString();
            card_amount = hm.get("card_amount").toString();
            final String _card_name = card_name;
            final String exp_month = hm.get("exp_month").toString();
            // The year is parsed to an int for editCard. A non-numeric exp_year throws
            // NumberFormatException during binding, not at click time.
            final int exp_year = Integer.valueOf(hm.get("exp_year"));
            card_exp = hm.get("exp_month").toString() + "/" + hm.get("exp_year").toString();
            cref = hm.get("cc_ref").toString();
            bankcommission = hm.get("bankcommission").toString();
            cc_error = hm.get("cc_error").toString();
            selected = hm.get("selected").toString();

            // When cc_error is set, the name renders with the error text in red parentheses after
            // it. With no error, the plain card name replaces this markup.
            String text = "<a>" + card_name+ " <font color='red'>("+ cc_error +")</font> </a>";

            //set default card name
            if(cc_error.isEmpty()){
                text = card_name;
                // A card with an error gets a faded, disabled default button, while a card without
                // one gets a full-opacity button.
                setRequestAlpha(true, holder.layout_changecard, holder.txtcardpay);
            }else{
                setRequestAlpha(false, holder.layout_changecard, holder.txtcardpay);
            }

            //override if selected
            if(selected.equals("y")){
                setRequestAlpha(false, holder.layout_changecard, holder.txtcardpay);
            }

            acc_type = hm.get("acc_type").toString();
            // The tag format is ref/type/amount/commission. For example, ref R9, type C, amount
            // 120.00 and commission 1.50 give R9/C/120.00/1.50. ShowCustomPayAlert and editCard
            // receive this string unchanged.
            holder.layout_changecard.setTag(cref + "/" + acc_type + "/" + card_amount + "/" + bankcommission);
            holder.txtcardname.setText(Html.fromHtml(text));
            holder.txtcardnumber.setText(card_num);
            holder.txtcardExp.setText(card_exp);
            holder.txtbankcommission.setText(bankcommission);
            // The commission is written to the row but kept hidden, and it reaches the handlers
            // through the tag.
            holder.txtbankcommission.setVisibility(View.GONE);
            holder.txtcardpay.setText("Set as default");
            holder.layout_changecard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, so the handler sees the value set by this
                    // row's latest bind.
                    String selected_card = holder.layout_changecard.getTag().toString();
                    PaymentActivityNew paymentActivityNew = (PaymentActivityNew) getContext();
                    paymentActivityNew.ShowCustomPayAlert("CARD_PAYMENT", selected_card);
                }
            });
            holder.layout_editcard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selected_card = holder.layout_changecard.getTag().toString();
                    PaymentActivityNew paymentActivityNew = (PaymentActivityNew) getContext();
                    // Edit receives the account id, the packed tag, and the name, month and year
                    // captured as finals during this bind.
                    paymentActivityNew.editCard(account_id, selected_card, _card_name, exp_month, exp_year);
                }
            });
            holder.layout_removecard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentActivityNew paymentActivityNew = (PaymentActivityNew) getContext();
                    paymentActivityNew.removeCard(account_id);
                }
            });
        }else{
            if (convertView == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();

                holder.txtaccname = (TextView) row.findViewById(R.id.list_lblaccname);
                holder.txtaccnumber = (TextView) row.findViewById(R.id.list_lblaccnumber);
                holder.txtaccbsb = (TextView) row.findViewById(R.id.list_lblbsbvalue);
                holder.txtaccpay = (TextView) row.findViewById(R.id.list_accname);
                holder.layout_changeacc = (RelativeLayout) row.findViewById(R.id.list_layoutchangeaccDEFAULT);
                holder.layout_removeacc = (RelativeLayout) row.findViewById(R.id.list_layoutchangeaccREMOVE);
                holder.txtbankcommission = (TextView) row.findViewById(R.id.list_lblbankcommission);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final String _account_id = hm.get("account_id").toString();
            acc_name = hm.get("acc_name").toString();
            acc_no = hm.get("acc_no").toString();
            acc_bsb = hm.get("acc_bsb").toString();
            card_amount = hm.get("card_amount").toString();
            cref = hm.get("cc_ref").toString();
            acc_type = hm.get("acc_type").toString();
            bankcommission = hm.get("bankcommission").toString();
            selected = hm.get("selected").toString();

            final String _acc_name = acc_name;
            final String _acc_no = acc_no;
            final String _acc_bsb = acc_bsb;

            final String _signed = Common.cstring(hm.get("signed"));

            // For accounts, only the selected flag decides the button state. The current default
            // is faded and disabled, while any other account stays at full opacity, registered or
            // not.
            if(selected.equals("y")){
                setRequestAlpha(false, holder.layout_changeacc, holder.txtaccpay);
            }else{
                setRequestAlpha(true, holder.layout_changeacc, holder.txtaccpay);
            }

            holder.layout_changeacc.setTag(cref + "/" + acc_type + "/" + card_amount + "/" + bankcommission);
            // An account counts as registered when signed is neither empty nor the all-zero
            // timestamp. Otherwise the name gets a red Unregistered mark and the button reads
            // Edit.
            if(!_signed.equals("0000-00-00 00:00:00") && !_signed.equals("")) {
                holder.txtaccname.setText(acc_name);
                holder.txtaccpay.setText("Set as default");
            }else {
                holder.txtaccname.setText(Html.fromHtml(acc_name + "<font color='red'>(Unregistered)</font>"));
                holder.txtaccpay.setText("Edit");
            }
            holder.txtaccnumber.setText(acc_no);
            holder.txtaccbsb.setText(acc_bsb);
            holder.txtbankcommission.setText(bankcommission);
            holder.txtbankcommission.setVisibility(View.GONE);
            holder.layout_changeacc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same registration test picks the action. Registered accounts open the
                    // pay alert with PAY_ACCOUNT, and unregistered ones go to editAccount with the
                    // values captured at bind time.
                    if(!_signed.equals("0000-00-00 00:00:00") && !_signed.equals(""))
                    {
                        String selected_acc = holder.layout_changeacc.getTag().toString();
                        PaymentActivityNew paymentActivityNew = (PaymentActivityNew) getContext();
                        paymentActivityNew.ShowCustomPayAlert("PAY_ACCOUNT", selected_acc);
                    }else{
                        String selected_acc = holder.layout_changeacc.getTag().toString();
                        PaymentActivityNew paymentActivityNew = (PaymentActivityNew) getContext();
                        paymentActivityNew.editAccount(_account_id, selected_acc, _acc_name, _acc_no, _acc_bsb);
                    }
                }
            });
            holder.layout_removeacc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentActivityNew paymentActivityNew = (PaymentActivityNew) getContext();
                    paymentActivityNew.removeAccount(_account_id);
                }
            });
        }

        return row;

    }

    /**
     * When enabled is true the layout is fully opaque, enabled and clickable. When false it is faded
     * to 0.3 alpha and ignores clicks. The title is white in both cases.
     */
    private void setRequestAlpha(boolean enabled, RelativeLayout layout, TextView payTitle)
    {
        Double faded_alpha     = 0.3;
        Double full_opacity    = 1.0;
        Double alpha           = (enabled) ? full_opacity : faded_alpha;

        layout.setAlpha(alpha.floatValue());
        payTitle.setTextColor(Color.WHITE);
        layout.setEnabled(enabled);
        layout.setClickable(enabled);
    }

    /**
     * One holder class serves both row kinds. Card rows fill the card fields and account rows fill
     * the account fields, both fill the shared commission view, and the rest stay null.
     */
    private class ViewHolder {
        protected TextView txtcardname,txtcardnumber,txtcardExp,txtcardpay,txtaccname,
                txtaccnumber,txtaccbsb,txtaccpay, txtbankcommission;
        protected RelativeLayout layout_changeacc,layout_changecard, layout_editcard, layout_removecard, layout_removeacc;
    }
}
