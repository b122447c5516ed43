/*
 * Activity that shows the about layout and fills its version text view with the string
 * VersionUtils returns for the application context. The text is set once in onCreate and nothing
 * else here changes it.
 */
package valnorex.android.megafonbalancewidget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import valnorex.android.megafonbalancewidget.utils.VersionUtils;

public class AboutView extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutview);
		
		TextView aboutViewVersion = (TextView) this.findViewById(R.id.aboutViewVersionText);
		aboutViewVersion.setText(VersionUtils.getApplicationVersion(getApplicationContext()));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	};
};
