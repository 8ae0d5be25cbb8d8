/*
 * Listens for connectivity-change broadcasts on the application context and answers each one with
 * a sync broadcast telling whether a connected network was found. The constructor registers the
 * receiver at once, so monitoring starts when the object is created. stopMonitorNetwork
 * unregisters it and should run only once per instance, because unregistering a receiver that is
 * no longer registered throws.
 */
package tenant.ourproperty.com.ourtenant.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import general.Actions;

import tenant.ourproperty.com.ourtenant.MyApplication;

public class NetworkMonitor {
	
	private MyApplication app=null;
	private IntentFilter filter=null;
	
	public NetworkMonitor(MyApplication app){
		this.app=app;
		filter=new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        app.registerReceiver(receiver,filter);
           
	}
	
	/**
	 * This is a field initializer, which runs before the constructor body, so the receiver already
	 * exists when the constructor registers it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only an active network that is connected counts; none, or one still connecting,
            // blocked or disconnected, is reported as not found.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
            	Common.sendSyncBoradcast(context, Actions.ACTION_NETWORK_CONNECTION_FOUND);
            }else{
            	Common.sendSyncBoradcast(context, Actions.ACTION_NETWORK_CONNECTION_NOT_FOUND);
            }
          
        }
    };

	public void stopMonitorNetwork(){
		app.unregisterReceiver(receiver);
	}

}
