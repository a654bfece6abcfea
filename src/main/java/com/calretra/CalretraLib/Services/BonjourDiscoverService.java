/*
 * Keeps a list of network services of type mBonjourServiceType found by multicast DNS discovery on
 * the Wi-Fi network for as long as this Android service lives. onCreate takes a multicast lock and
 * starts a worker thread. That thread builds a JmDNS instance on the Wi-Fi address and registers a
 * listener: added services are sent for resolution, resolved ones go into the static list, and
 * removed ones are dropped by id. onDestroy sets the destroyed flag, detaches the listener, closes
 * JmDNS and releases the lock. Bound clients reach the instance through LocalBinder, while the
 * list itself is public and static.
 */
package com.calretra.CalretraLib.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class BonjourDiscoverService extends Service {
	/**
	 * The same type string is used for both addServiceListener and removeServiceListener, so it
	 * must not change while discovery runs or the removal will not match.
	 */
	public static String mBonjourServiceType = "_camsource._tcp.local.";
	/**
	 * Volatile because the worker thread writes this field and onDestroy reads it on the main
	 * thread.
	 */
	private volatile JmDNS mJmDNS = null;
	private volatile boolean mDestroyed = false;
	private javax.jmdns.ServiceListener mServiceListener;
	private WifiManager.MulticastLock mWiFiLock;

	/**
	 * mUniqueId holds the resolved ServiceInfo name, mName the event's service name, and mAddress
	 * only the first host address.
	 */
	public class BonjourServiceInfo {
		public String mName;
		public String mUniqueId;
		public String mAddress;
		public int mPort;
		
		public BonjourServiceInfo(String id, String name, String address, int port) {
			mUniqueId = id;
			mName = name;
			mAddress = address;
			mPort = port;
		}
	}
	/**
	 * Null until the worker has created JmDNS, and replaced by a fresh list each time it does,
	 * which is why both lookup helpers check for null.
	 */
	public static List<BonjourServiceInfo> mBonjourConnectInfoList = null;
	

    private NotificationManager mNM;

    private int NOTIFICATION = 29496;

    /**
     * Returns the outer instance, so clients in the same process call its methods directly.
     */
    public class LocalBinder extends Binder {
    	public BonjourDiscoverService getService() {
            return BonjourDiscoverService.this;
        }
    }
    
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        showNotification();

        WifiManager wifi;
        wifi = (WifiManager)getSystemService(android.content.Context.WIFI_SERVICE);
        // Android Wi-Fi filters incoming multicast packets unless a multicast lock is held. With
        // reference counting, each acquire needs one release, and onDestroy does that once.
        mWiFiLock = wifi.createMulticastLock("HeeereDnssdLock");
        mWiFiLock.setReferenceCounted(true);
        mWiFiLock.acquire();
		// Keeps the blocking network setup off the main thread, so onCreate returns before JmDNS
		// exists.
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                	// getIpAddress gives the IPv4 address as an int, which formatIpAddress turns
                	// into dotted text for getByName.
                	String ip = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
                    mJmDNS = JmDNS.create(InetAddress.getByName(ip));
                    // Created after onDestroy: closed here, unless onDestroy saw it and cleared it.
                    if (mDestroyed) {
                        JmDNS created = mJmDNS;
                        if (created != null) created.close();
                        return;
                    }
                    // The list is created only after the destroyed check, so a service torn down
                    // during setup never publishes one.
                    mBonjourConnectInfoList = new ArrayList<BonjourServiceInfo>();
                    mJmDNS.addServiceListener(mBonjourServiceType, mServiceListener = new javax.jmdns.ServiceListener() {
        				
        				@Override
        				public void serviceResolved(ServiceEvent ev) {
        					Log.d("BonjourDiscoverService", "serviceResolved");
        					if (ev != null) {
        						try {
									if (ev.getInfo() != null) {
										ServiceInfo info = ev.getInfo();
										String[] addresses = ev.getInfo().getHostAddresses();
										// A resolved service without any host address is ignored.
										if (addresses == null || addresses.length <= 0) {
											return;
										}
										// An entry with the same event name is replaced rather
										// than duplicated. For example, if "cam" resolves again on
										// a new port, the old entry is removed and a new one is
										// added.
										BonjourServiceInfo bonjourServiceInfo = getConnectInfoWithName(ev.getName());
										if (bonjourServiceInfo != null) {
											mBonjourConnectInfoList.remove(bonjourServiceInfo);
										}
										bonjourServiceInfo = new BonjourServiceInfo(info.getName(), ev.getName(), addresses[0], info.getPort());
										
										mBonjourConnectInfoList.add(bonjourServiceInfo);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
	        				}
        				}
        				
        				@Override
        				public void serviceRemoved(ServiceEvent ev) {;
        					Log.d("BonjourDiscoverService", "serviceRemoved");
        					if(ev != null) {
								try {
									if(ev.getInfo() != null) {
										ServiceInfo info = ev.getInfo();
										// Keeps only the server host name's first label, so
										// "cam01.local." becomes "cam01". This is compared with
										// mUniqueId, and if nothing matches it is retried once
										// without its first character.
										String uniqueId = info.getServer();
										int endIndex = uniqueId.indexOf(".");
										if (endIndex >= 0) {
											uniqueId = uniqueId.substring(0, endIndex);
										}
										BonjourServiceInfo bonjourServiceInfo = getConnectInfoWithId(uniqueId);
										if (bonjourServiceInfo != null) {
											mBonjourConnectInfoList.remove(bonjourServiceInfo);
										} else {
											if (uniqueId.length() > 1) {
												uniqueId = uniqueId.substring(1);
												bonjourServiceInfo = getConnectInfoWithId(uniqueId);
												if (bonjourServiceInfo != null) {
													mBonjourConnectInfoList.remove(bonjourServiceInfo);
												}
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
        					}
        				}
        				
        				@Override
        				public void serviceAdded(ServiceEvent event) {
        					Log.d("BonjourDiscoverService", "serviceAdded");
        					// The 1 ms timeout lets the call return almost at once, and the
        					// details arrive later through serviceResolved.
        					mJmDNS.requestServiceInfo(event.getType(), event.getName(), 1L);
        				}
        			});
                } catch (IOException e) {
					e.printStackTrace();
				}
            }
        });
        thread.start();
        
    }
    
    /**
     * Linear search returning the first entry whose mName equals name, or null when none matches
     * or the list does not exist yet.
     */
    private BonjourServiceInfo getConnectInfoWithName(String name) {
    	if (mBonjourConnectInfoList != null) {
	    	for (int i = 0; i <mBonjourConnectInfoList.size(); i++) {
	    		BonjourServiceInfo bonjourServiceInfo = mBonjourConnectInfoList.get(i);
	    		if (bonjourServiceInfo.mName.equals(name)) {
	    			return bonjourServiceInfo;
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * Same search as getConnectInfoWithName, but on mUniqueId.
     */
    private BonjourServiceInfo getConnectInfoWithId(String id) {
    	if (mBonjourConnectInfoList != null) {
	    	for (int i = 0; i <mBonjourConnectInfoList.size(); i++) {
	    		BonjourServiceInfo bonjourServiceInfo = mBonjourConnectInfoList.get(i);
	    		if (bonjourServiceInfo.mUniqueId.equals(id)) {
	    			return bonjourServiceInfo;
	    		}
	    	}
    	}
    	return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION);
        
        // mJmDNS is still null if creation failed or has not finished; the worker then closes it
        // once created. The listener is removed before closing.
        mDestroyed = true;
        if (mJmDNS != null) {
	        mJmDNS.removeServiceListener(mBonjourServiceType, mServiceListener);
			try {
				mJmDNS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mJmDNS = null;
        }
        
        // Matches the single acquire in onCreate, and clearing the field prevents a second
        // release.
        if (mWiFiLock != null) {
	        mWiFiLock.release();
	        mWiFiLock = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    private void showNotification() {
    }
}
