/*
 * Reports mobile signal strength to the flake context while switched on. set_activity fetches the
 * TelephonyManager, and set_is_motion subscribes or unsubscribes the shared phone state listener
 * for signal strength changes. Each change is turned into dBm by get_dbm, graded 0 to 5 by
 * get_gsm_level and sent as an mm_content_signal. init must run before any callback, since it
 * links the listener back to this manager. set_activity must come before set_is_motion, because
 * enable and disable use the TelephonyManager it stores.
 */
package org.mm.flake;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

public class mm_flake_manager_signal {
	private static final String TAG = mm_flake_manager_signal.class.getSimpleName();
	private mm_flake_context d_flake_context = null;
	private Activity d_activity = null;
	private TelephonyManager d_telephony_manager = null;
	/**
	 * One listener for the manager's life; set_activity only moves its subscription between
	 * TelephonyManagers.
	 */
	private mm_phone_state_listener d_phone_state_listener = new mm_phone_state_listener();
	/**
	 * Records whether updates were asked for, kept across activity changes so set_activity can
	 * restore the subscription.
	 */
	private int d_is_motion = 0;
	static class mm_phone_state_listener extends PhoneStateListener{
		private mm_flake_manager_signal d_flake_manager_signal = null;
		

        public static final int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0;
        public static final int SIGNAL_STRENGTH_POOR = 1;
        public static final int SIGNAL_STRENGTH_MODERATE = 2;
        public static final int SIGNAL_STRENGTH_GOOD = 3;
        public static final int SIGNAL_STRENGTH_GREAT = 4;
        public static final int SIGNAL_STRENGTH_PERFECT = 5;
        
        public void assign_manager(mm_flake_manager_signal manager){
			d_flake_manager_signal = manager;
		}
        
        /**
         * Maps dbm to a level; bounds are exclusive below and inclusive above, e.g. -92 gives GOOD
         * and -85 gives GREAT. 0 and above, where get_dbm had no reading, give NONE_OR_UNKNOWN.
         */
        public int get_gsm_level(int gsmSignalStrength){
    		int result = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
    		if(-85 < gsmSignalStrength && gsmSignalStrength < 0){
    			result = SIGNAL_STRENGTH_PERFECT;
    		}else if(-90 < gsmSignalStrength && gsmSignalStrength <= -85){
    			result = SIGNAL_STRENGTH_GREAT;
    		}else if(-95 < gsmSignalStrength && gsmSignalStrength <= -90){
    			result = SIGNAL_STRENGTH_GOOD;
    		}else if(-100 < gsmSignalStrength && gsmSignalStrength <= -95){
    			result = SIGNAL_STRENGTH_MODERATE;
    		}else if(-105 < gsmSignalStrength && gsmSignalStrength <= -100){
    			result = SIGNAL_STRENGTH_POOR;
    		}else{
    			result = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
    		}
    		return result;
    	}
        /**
         * Chooses the source by network type: LTE parses the text form, the UMTS family picks a
         * reading by SIM operator code, and every other type converts the GSM asu value. A case
         * that finds nothing returns 0, which get_gsm_level reports as NONE_OR_UNKNOWN.
         */
        public int get_dbm(SignalStrength signalStrength){
        	int dbm = 0;
    		String[] arr = signalStrength.toString().split(" ");
    		TelephonyManager tManager = d_flake_manager_signal.d_telephony_manager;
    		String simOperator = tManager.getSimOperator();
    		int nType = tManager.getNetworkType();
    		if(nType==TelephonyManager.NETWORK_TYPE_LTE){
    			// LTE dbm is read from field 9 of SignalStrength.toString()
    			if(arr.length>9){
    				try{
    					dbm = Integer.parseInt(arr[9]);
    				}catch(NumberFormatException e){
    					// another string format: no reading
    				}
    			}
    		}else if(nType!=TelephonyManager.NETWORK_TYPE_UMTS &&
    				nType!=TelephonyManager.NETWORK_TYPE_HSDPA &&
    				nType!=TelephonyManager.NETWORK_TYPE_HSPA &&
    				nType!=TelephonyManager.NETWORK_TYPE_HSUPA){
    			int asu = signalStrength.getGsmSignalStrength();
    			// asu to dbm, e.g. asu 15 gives -113 + 30 = -83; asu 99 is unknown, no reading.
    			if(99 != asu){
    				dbm = (-113 + 2*asu);
    			}
    		}else{
    			// Of these codes, the first two set 0 and the others read the CDMA or EVDO dBm;
    			// any other operator code leaves dbm at 0.
    			if(simOperator.equals("46000") || simOperator.equals("46002")){//中国移动
    				dbm = 0;
    			}else if(simOperator.equals("46001")){//中国联通
    				dbm = signalStrength.getCdmaDbm();
    			}else if(simOperator.equals("46003")){//中国电信
    				dbm = signalStrength.getEvdoDbm();
    			}
    		}
        	return dbm;
        }
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			mm_content_signal obj = new mm_content_signal();
			// The level is graded from the chosen dBm whatever the network type, e.g. an LTE
			// reading of -97 gives MODERATE.
			obj.dbm = get_dbm(signalStrength);
			obj.level = get_gsm_level(obj.dbm);
			d_flake_manager_signal.d_flake_context.on_signal_changed(obj);
		}
	}
	public void init(){
		d_phone_state_listener.assign_manager(this);
		Log.i(TAG,TAG+" init succeed.");
	}
	public void destroy(){
		Log.i(TAG,TAG+" destroy succeed.");
	}
	public void set_flake_context(mm_flake_context flake_context){
		d_flake_context = flake_context;
	}

	/**
	 * Unsubscribes from the old TelephonyManager before switching, then subscribes on the new one
	 * only if updates were on, so the on or off state carries over. With a null activity the old
	 * TelephonyManager stays stored.
	 */
	public void set_activity(Activity activity){
		if(null!=d_activity){
			if(0!=d_is_motion){
				disable();
			}
			d_activity = null;
		}
		d_activity = activity;
		if(null!=d_activity){
			d_telephony_manager = (TelephonyManager)d_activity.getSystemService(d_activity.TELEPHONY_SERVICE);
			if(0!=d_is_motion){
				enable();
			}
		}
	}
	public Activity get_activity(){
		return d_activity;
	}
	/**
	 * Only a change of state calls listen; any nonzero value counts as on.
	 */
	public void set_is_motion(int is_motion){
		if(d_is_motion!=is_motion){
			if(0==is_motion){
				disable();
			}else{
				enable();
			}
			d_is_motion = is_motion;
		}
	}
	public int get_is_motion(){
		return d_is_motion;
	}
	public void disable(){
		d_telephony_manager.listen(d_phone_state_listener, PhoneStateListener.LISTEN_NONE); 
	}
	public void enable(){
		 d_telephony_manager.listen(d_phone_state_listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS); 
	}
}
