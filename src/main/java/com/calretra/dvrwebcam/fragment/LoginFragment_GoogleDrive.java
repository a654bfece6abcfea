/*
 * Shows a login dialog that picks a Google account, checks that it can reach Google Drive, and
 * hands a ready Drive client to the host activity. onResume runs the checks in order: Play
 * Services present, an account chosen, the device online. Only when all three pass does it call
 * tryConnection. tryConnection builds a fresh Drive client, shows a progress dialog and starts a
 * background thread that fetches a token and probes Drive. The thread posts every outcome back to
 * the UI thread: success goes to the listener through finishLogin, and recoverable errors start
 * screens whose results return through onActivityResult by request code. The host activity must
 * implement OnFragmentInteractionListener, which onAttach enforces.
 */
package com.calretra.dvrwebcam.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.calretra.dvrwebcam.MainActivity;
import com.calretra.dvrwebcam.R;
import com.calretra.dvrwebcam.util.Constants;

import java.io.IOException;
import java.util.Arrays;

public class LoginFragment_GoogleDrive extends AbsDialogFragment 
		implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "LoginFragment";
	/**
	 * REQUEST_AUTHORIZATION is used for consent screens started from the background thread, and a
	 * refusal there reopens the account picker.
	 */
	private static final int REQUEST_AUTHORIZATION = 1;
	private static final int REQUEST_ACCOUNT_PICKER = 2;
	/**
	 * Request codes, told apart in onActivityResult.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 3;
	
	/**
	 * Created once in onCreateView and kept across view recreation, it holds the selected account
	 * name that the Login button, onResume and the background thread all read.
	 */
	private MyGoogleAccountCredential mCredential;
	/**
	 * Rebuilt on every tryConnection call and passed to the listener only after the Drive probe
	 * succeeds.
	 */
	private Drive mClient;
	private OnFragmentInteractionListener mListener;

	/**
	 * Every connect call on this client is guarded by a null check.
	 */
	private GoogleApiClient mGoogleApiClient = null;
	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 5;
	/**
	 * A non-null builder marks the progress dialog as showing, so showConnectDialog does not stack
	 * a second one; dismissLoginDialog clears both fields.
	 */
	private AlertDialog.Builder mConnectDialogBuilder = null;
	private AlertDialog mConnectDialog = null;

	public LoginFragment_GoogleDrive() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The credential is created near the end of this method, so onResume, which runs after
        // onCreateView, can read it.
        mContentView = inflater.inflate(R.layout.fragment_login, container, false);
        mParentActivity = (MainActivity) getActivity();
        
        // Initialize the fragment
		getDialog().setTitle("Google Drive Login");
		TextView loginDescTextView = (TextView)mContentView.findViewById(R.id.login_desc_textview);
		loginDescTextView.setText(
				"Welcome to " + Constants.mAppName() + "!  This app uses Google Drive to record and store your DVR recording, and it allows remote viewing from any computer or device.\n\nPlease log in with your Google account." 
		);
		
		// Capture the back button in the dialog
		this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            // Returning true consumes the back key so the dialog's default handling does not
	            // run; the whole activity is finished instead.
	            boolean isKeyHandled = false;

	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	            	mParentActivity.finish();
	            	isKeyHandled = true;
	            }
	            return (isKeyHandled);
	        }
	    });
		
		// Implement the link button that opens the app webpage
		Button loginLinkButton = (Button)mContentView.findViewById(R.id.loginLinkButton);
		loginLinkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.mAppWebpage()));
				startActivity(browserIntent);
			}
		});
		
		// Implement the Cancel button
		Button loginCancelButton = (Button)mContentView.findViewById(R.id.loginCancelButton);
		loginCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mParentActivity.finish();
            }
		});		
		
		// Keep the recordings on the device instead
		mContentView.findViewById(R.id.localStoreButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is null after onDetach, so a late click reaches no activity.
				if (mListener != null) mListener.onUseLocalStore();
			}
		});

		// Implement the Login button
		Button loginButton = (Button)mContentView.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Choose the Google account and select Drive as the scope for this app
            	if (mCredential.getSelectedAccountName() == null) {
            		// Choose the account
            		startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            	} else {
            		// Connect and login
            		if (mGoogleApiClient != null) {
            			mGoogleApiClient.connect();
            		}
					// Each press builds a new client and starts another background check.
					tryConnection();
            	}
            }
		});
		
		// Initialize Google Drive credential
		if (mCredential == null || mClient == null) {
		    // The full Drive scope requested here is the same scope string that tryConnection
		    // passes to getToken.
		    final String[] SCOPES = {DriveScopes.DRIVE};
		    
			mCredential = MyGoogleAccountCredential.usingOAuth2(getActivity().getApplicationContext(), Arrays.asList(SCOPES));
		}
		
        return mContentView;
    }
    
	/**
	 * Resolvable failures launch Google's resolution UI, which reports back under
	 * RESOLVE_CONNECTION_REQUEST_CODE.
	 * Failures with no resolution only show the Play Services error dialog.
	 */
	public void onConnectionFailed(ConnectionResult result) {
	    if (result.hasResolution()) {
	        try {
	            result.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
	        }
	        catch (IntentSender.SendIntentException e) {}
	    } else {
	        GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
	    }
	}
	public void onConnected(Bundle connectionHint) {
		;
	}
	/**
	 * Asks for a new connection after a suspension, only when a client exists.
	 */
	public void onConnectionSuspended(int cause) {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	
	
	@Override
    public void onResume() {
        // This runs each time the fragment resumes, including on return from the account picker or
        // a consent screen, so the checks are retried without another button press.
        super.onResume();
        
    	// Need GooglePlayServices to connect to Drive
    	if (this.isGooglePlayServicesAvailable()) {
    		// The user must also have already selected an account name.
        	if (mCredential.getSelectedAccountName() == null) {
        		// Choose the account
        		this.chooseAccount();
        	} else {
        		// Need a network connection to Drive
        		if (this.isDeviceOnline()) {
        			// Need to connect to Drive API
        			if (mGoogleApiClient != null) {
        				mGoogleApiClient.connect();
        			}
       			this.tryConnection();
        		} else {
        			this.showToast("No network connection available.");
        		}
        	}
    	} else {
        	this.showToast("Google Play Services required: after installing, close and relaunch this app.");
    	}
    } // onResume

	
	
    /** Check that Google Play services APK is installed and up to date. */
    private boolean isGooglePlayServicesAvailable() {
    	// Returns true only for SUCCESS. A user-recoverable error shows the Play Services dialog,
    	// whose result returns under REQUEST_GOOGLE_PLAY_SERVICES. Any other error returns false
    	// with no dialog, leaving onResume to show its toast.
    	boolean ret = false;

    	int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
    	if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
    		showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
    	} else if (connectionStatusCode != ConnectionResult.SUCCESS) {
    		;
    	} else {
        	ret = true;
    	}
    	return ret;
    }
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
    	// runOnUiThread runs the block at once on the UI thread and posts it from any other
    	// thread, so callers on either kind of thread can use this method.
    	getActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES);
    			dialog.show();
    		}
    	});
    }

    /** Check that device network connection is valid */
    private boolean isDeviceOnline() {
    	ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when no network is active, which counts as offline
    	// here.
    	boolean isConnected = (networkInfo != null && networkInfo.isConnected());
    	return isConnected;
    }

    /** Choose an account */
    private void chooseAccount() {
    	startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// When Play Services setup fails, the check repeats and may show the dialog again. A
    	// refused authorization reopens the picker so another account can be chosen. A successful
    	// pick only stores the name, and the onResume that follows does the connecting.
    	switch (requestCode) {
        case REQUEST_GOOGLE_PLAY_SERVICES:
            if (resultCode != Activity.RESULT_OK) {
                isGooglePlayServicesAvailable();
            }
            break;
        	case REQUEST_AUTHORIZATION:
        		if (resultCode != Activity.RESULT_OK) {
        			chooseAccount();
        		}
        		break;
        	case REQUEST_ACCOUNT_PICKER:
        		// A cancelled picker leaves the account name null, so the next onResume opens the
        		// picker again.
        		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
        			String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
        			if (accountName != null) {
    					mCredential.setSelectedAccountName(accountName);
        			}
        		}
        		break;
        	case RESOLVE_CONNECTION_REQUEST_CODE:
        		if (resultCode == Activity.RESULT_OK) {
        			if (mGoogleApiClient != null) {
        				mGoogleApiClient.connect();
        			}
        		}
        		break;
    	}
    }

	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	    	// A host activity that lacks the interface fails here at attach time rather than at
	    	// the first callback.
	    	mListener = (OnFragmentInteractionListener) activity;
	    } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnFragmentInteractionListener");
	        }
	    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener lets finishLogin and the local-store button drop results that
        // arrive after the activity is gone.
        mListener = null;
    }

    private void tryConnection() {
    	// Recreate the client each time, regardless of whether or not it succeeds or fails
    	HttpTransport transport = AndroidHttp.newCompatibleTransport();
    	JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		mClient = new Drive.Builder(transport, jsonFactory, mCredential).setApplicationName("DVR.Webcam")
				.setRootUrl(System.getProperty("dvrwebcam.driveRootUrl", Drive.DEFAULT_ROOT_URL)).build();
		
    	// The dialog is shown on the UI thread before the thread starts, so it already exists when
    	// the thread's final dismiss runs.
    	this.showConnectDialog();
    	
    	// The network calls run off the main thread because Android rejects network access there.
    	// Every effect on the UI is posted back with runOnUiThread.
    	Thread connectThread = new Thread(new Runnable() {
    		public void run() {
    			boolean foundValidDrive = false;
    			
    			// The specific catches come before their superclasses:
    			// UserRecoverableAuthException extends GoogleAuthException, and both IO variants
    			// extend IOException. Java requires this order.
    			try {
    				// Authenticate the google account credential
    				GoogleAuthUtil.getToken(mParentActivity, mCredential.getSelectedAccountName(), "oauth2:" + DriveScopes.DRIVE);

    				// Get Google Drive's about
    				About myAbout = mClient.about().get().execute();

    				foundValidDrive = true;
    			} catch (final GooglePlayServicesAvailabilityIOException availabilityException) {
    				mParentActivity.runOnUiThread(new Runnable() {
    					public void run() {
    						// The fragment may have been left while the request ran.
    						if (isAdded()) showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
    					}
    				});
    			} catch (UserRecoverableAuthException userRecoverableException) {
    				// The intent opens Google's consent screen, and its result comes back under
    				// REQUEST_AUTHORIZATION.
    				final Intent intent = userRecoverableException.getIntent();
    				mParentActivity.runOnUiThread(new Runnable() {
    					public void run() {
	    					if (isAdded()) startActivityForResult(intent, REQUEST_AUTHORIZATION);
    					}
    				});
    			} catch (final UserRecoverableAuthIOException exception) {
    				mParentActivity.runOnUiThread(new Runnable() {
    					public void run() {
    						if (isAdded()) startActivityForResult(exception.getIntent(), REQUEST_AUTHORIZATION);
    					}
    				});
    			} catch (GoogleAuthException authException) {
    				authException.printStackTrace();
    				mParentActivity.runOnUiThread(new Runnable() {
    					public void run() {
    						showToast("Unable to connect to Google Drive.");
    					}
    				});
    			} catch (final IOException ioException) {
    				ioException.printStackTrace();
    				mParentActivity.runOnUiThread(new Runnable() {
    					public void run() {
    						showToast("Unable to connect to Google Drive.");
    					}
    				});
    			}
    			
    			// On success, finishLogin is queued before the dismiss below, so the listener gets
    			// the client before the dialog closes.
    			if (foundValidDrive) {
    				mParentActivity.runOnUiThread(new Runnable() {
    					public void run() {
    						finishLogin();
    					}
    				});
    			}
    			
    			// The dismiss is posted on every path, success or failure.
    			mParentActivity.runOnUiThread(new Runnable() {
    				public void run() {
    					dismissLoginDialog();
    				}
    			});
    		} // run
    	}); // new Runnable
    	
    	connectThread.start();
    } // tryConnection
    
    private void showConnectDialog() {
    	// Because the dialog is not cancelable, back cannot close it; the Cancel button only
    	// closes the dialog, and the background check keeps running and can still deliver its
    	// result.
    	if (mConnectDialogBuilder == null) {
    		mConnectDialogBuilder = new AlertDialog.Builder(getActivity());
    		mConnectDialog = mConnectDialogBuilder.setTitle(R.string.app_name).setIcon(R.mipmap.ic_launcher).setMessage("Connecting to Google Drive ...").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dismissLoginDialog();
	            }
    		}).setCancelable(false).setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	dismissLoginDialog();
	            }
    		}).show();
    	}
    }
    
    /**
     * Both fields are cleared so the next showConnectDialog builds a fresh dialog. Any exception
     * from dismiss, such as a window that is already gone, is ignored.
     */
    private void dismissLoginDialog() {
    	try {
    		if (mConnectDialog != null) {
	            if (mConnectDialog != null) {
	            	mConnectDialog.dismiss();
	            	mConnectDialog = null;
	            	mConnectDialogBuilder = null;
	            }
    		}
    	}
    	catch (Exception exception) {
    		;
    	}
    }
    
    public void finishLogin() {
    	if (mListener != null) {
    		// Passes true and the client that tryConnection built; nothing is sent when the
    		// fragment has been detached.
    		mListener.onLoginCompleted(true, mClient);
    	}
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The only call shown, in finishLogin, passes true.
         */
        void onLoginCompleted(boolean result, Drive client);
        void onUseLocalStore();
    }

    //-------------------------------------- util
    
    private void showToast(String text) {
    	int duration = Toast.LENGTH_LONG;
    	// Uses the activity stored in onCreateView, so the callbacks posted by the background
    	// thread can call it.
    	Toast.makeText(mParentActivity, text, duration).show();
    }

} // class LoginFragment_GoogleDrive
