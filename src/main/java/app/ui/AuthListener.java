/*
 * Authentication status listener whose callback takes no action for any status it receives.
 */
package app.ui;

import com.brinotor.android.nms.BrinotorMobileServices;

public class AuthListener implements BrinotorMobileServices.OnAuthenticationListener 
{
    	public AuthListener(BrinotorMapFragment f)
    	{
    		super();
    	}

    	@Override
        public void onStatusChanged(String status) 
        {
        }
}
