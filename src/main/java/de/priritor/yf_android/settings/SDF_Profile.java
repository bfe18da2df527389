/*
 * Shows the profile of the EMS service's current connection as read-only tables: general settings
 * as key/value rows, the forwarded remote ports as text, and the destination access rules.
 * onCreateView binds and starts the service, and whenBound then labels the section titles and
 * fills each part. When ems.c is null, every value reads as unknown and the rule table holds a
 * single unknown row. The cell and row helpers place white cells on black rows, so their margins
 * and padding show as black grid lines.
 */
package de.priritor.yf_android.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.ems.Profile;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_android.R;

import java.util.Date;

public class SDF_Profile extends SettingFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        
        

        
        // whenBound runs once the binding is made. startService keeps the service running beyond
        // this fragment's binding.
        Intent serviceIntent = new Intent(getActivity(), EMS.class);
        getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        getActivity().startService(serviceIntent);
        
        return rootView;
    }
    
    
    @Override
    protected void whenBound() {
        // ems has just been bound


        ((TextView)rootView.findViewById(R.id.profileTitleGeneral)).setText(Xlate.get("General"));
        ((TextView)rootView.findViewById(R.id.profileTitleRemotePortsForwarded)).setText(Xlate.get("RemotePortsForwarded"));
        ((TextView)rootView.findViewById(R.id.profileTitleAccessRestrictions)).setText(Xlate.get("AccessRestrictions"));
        

        
        // retrieve profile
        Profile p;
        // Without a connection object there is no profile, and every entry below falls back to
        // unknown.
        if(ems.c!=null) p = ems.c.getProfile();
        else p=null;

        // generate general table
        TableLayout tl_general = (TableLayout)rootView.findViewById(R.id.profile_general_table);
        tl_general.setStretchAllColumns(true);

        String unknown = Xlate.get("unknown");
        // s starts as unlimited, so a present profile with zero streams keeps that text.
        String s = Xlate.get("unlimited");
        
        tl_general.addView(makeGeneralTableRow("PPTM_ProfileName",    (p != null ? p.name : unknown)));
        tl_general.addView(makeGeneralTableRow("PPTM_Expires",    (p != null ? formatExpiry(p.expiry_date) : unknown)));
        tl_general.addView(makeGeneralTableRow("PPTM_ServerGroups",   (p != null ? p.servergroups_joined(", ") : unknown)));

        tl_general.addView(makeGeneralTableRow("PPTM_MaxUplinkBw",    (p != null ? formatBandwidth(p.bw_uplink) : unknown)));
        tl_general.addView(makeGeneralTableRow("PPTM_MaxDownlinkBw",  (p != null ? formatBandwidth(p.bw_downlink)   : unknown)));

        // Streams: 0 shows unlimited, 4 shows 4, and a missing profile shows unknown.
        if(p!=null) { if(p.streams!=0) s = "" + p.streams;  } else s=unknown;
        tl_general.addView(makeGeneralTableRow("PPTM_MaxSimStreams",  s));

        tl_general.addView(makeGeneralTableRow("PPTM_RemFairQueue",   (p != null ? yesno(p.fairqueue) : unknown)));
        tl_general.addView(makeGeneralTableRow("PPTM_BindPerm",       (p != null ? yesno(p.bind_permitted) : unknown)));
        tl_general.addView(makeGeneralTableRow("PPTM_Relaying",       (p != null ? yesno(p.relay_permitted) : unknown)));

        tl_general.addView(makeGeneralTableRow("PPTM_MaxServPorts",   (p != null ? "" + p.numports : unknown)));

        // Automatic disconnect: a positive value such as 30 is shown through PPTM_MINUTES, and
        // zero or less is shown as unlimited.
        s=unknown;
        if(p!=null) {
            if(p.autodisconnect>0) s=Xlate.get("PPTM_MINUTES", p.autodisconnect);
            else s=Xlate.get("unlimited");
        }
        tl_general.addView(makeGeneralTableRow("PPTM_MaxConnTime",    s));

        
        // show remote ports forwarded
        TextView rpf = (TextView)rootView.findViewById(R.id.profileRemotePortsForwarded);
        rpf.setText((p != null ? p.listPorts() : unknown));


        
        // generate access restriction table
        TableLayout tl_acl = (TableLayout)rootView.findViewById(R.id.profile_access_restrictions_table);
        tl_acl.setStretchAllColumns(true);

        
        // The header's column weights of 0.2, 0.65 and 0.15 match those in makeACLTableRow, so
        // header and rule columns line up.
        TableRow th = makeACLTableHeader();
        tl_acl.addView(th);



        if(p != null){
            // A null or empty rule list still gets one row reading ACL_none, so the table never
            // shows only its header.
            if(p.dst_acl == null || p.dst_acl.length == 0) {
                TableRow tr = makeACLTableRow(Xlate.get("ACL_none"), "", "");
                tl_acl.addView(tr);
            } else {
                for(int i = 0; i < p.dst_acl.length; i++){
                    TableRow tr = makeACLTableRow(p.dst_acl[i].dump_permitdeny(), p.dst_acl[i].dump_addrmask(), p.dst_acl[i].dump_ports());
                    tl_acl.addView(tr);
                }
            }
        }
        else {
            TableRow tr = makeACLTableRow(Xlate.get("ACL_unknown"), "", "");
            tl_acl.addView(tr);
        }
    }
    
    
    /**
     * Expiry is in seconds since the epoch. Multiplying by 1000L in long arithmetic avoids int
     * overflow, so 90 becomes new Date(90000). Zero reads as never, and a negative value as
     * unknown or never.
     */
    private String formatExpiry(int expiry){
        return (expiry > 0 ? (new Date(expiry * 1000L)).toString() :
                    (expiry == 0   ? Xlate.get("never") :
                    Xlate.get("unknown or never")));
    }
    
    
    private String formatBandwidth(int bandwidth){
        // Zero means no limit; any other value is passed into the PPTM_BPS text.
        return (bandwidth == 0 ? Xlate.get("unlimited"): Xlate.get("PPTM_BPS", bandwidth));
    }
    
    
    private String yesno(boolean value){
        return (value ? Xlate.get("yes") : Xlate.get("no"));
    }
    

    
    /**
     * Header cell with white text on black. getCell first paints it white, then this method
     * replaces that background with black.
     */
    View getHeaderCell(String text) {
        View cell=getCell(text, Color.WHITE, Color.WHITE);
        cell.setBackgroundColor(Color.BLACK);
        return cell;
    }
    
    
    View getCell(String text) {
        return getCell(text, Color.BLACK, Color.WHITE);
    }
    
    
    View getCell(String text, int textColor, int backgroundColor) 
    {
        // The 2-pixel right margin, together with the row's 2-pixel bottom padding and black
        // background, shows as black lines between cells.
        TableRow.LayoutParams llp=new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        llp.setMargins(0, 0, 2, 0);
        
        LinearLayout cell=new LinearLayout(getActivity());
        cell.setBackgroundColor(backgroundColor);
        cell.setLayoutParams(llp);
        
        TextView tv=new TextView(getActivity());
        tv.setText(text);
        tv.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
        tv.setTextColor(textColor);
        tv.setPadding(2,0,2,0);
        
        cell.addView(tv);
        return cell;
    }
    
    
    /**
     * The label is looked up through Xlate from key; the value is shown as given.
     */
    TableRow makeGeneralTableRow(String key, String value) {
        TableRow tr=new TableRow(getActivity());
        tr.setBackgroundColor(Color.BLACK);
        tr.setPadding(0,0,0,2);
        
        tr.addView(getCell(Xlate.get(key)));
        tr.addView(getCell(value));
        
        return tr;
    }
    
    TableRow makeACLTableHeader(){
        TableRow th=new TableRow(getActivity());
        th.setBackgroundColor(Color.BLACK);
        th.setPadding(0,0,0,2);
        
        TableRow.LayoutParams tl1_lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
        th.addView(getHeaderCell(Xlate.get("Rule")), tl1_lp);
        TableRow.LayoutParams tl2_lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.65f);
        th.addView(getHeaderCell(Xlate.get("Address")), tl2_lp);
        TableRow.LayoutParams tl3_lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.15f);
        th.addView(getHeaderCell(Xlate.get("Port")), tl3_lp);
        
        return th;
    }
    
    TableRow makeACLTableRow(String val1, String val2, String val3){
        TableRow tr=new TableRow(getActivity());
        tr.setBackgroundColor(Color.BLACK);
        tr.setPadding(0,0,0,2);
        
        TableRow.LayoutParams tl1_lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
        tr.addView(getCell(val1), tl1_lp);
        TableRow.LayoutParams tl2_lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.65f);
        tr.addView(getCell(val2), tl2_lp);
        TableRow.LayoutParams tl3_lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.15f);
        tr.addView(getCell(val3), tl3_lp);
        
        return tr;
    }

}
