/*
 * Main screen fragment. On creation it builds the shared static WearDevice and sends it any saved
 * background color. It connects and disconnects that device as the fragment starts and stops, and
 * shows the app's version name.
 */
package com.quavora.alarmclockextended;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MainFragment extends Fragment
{
	/**
	 * Static, so each onCreate replaces it; onStart and onStop use the instance set there.
	 */
	public static WearDevice device;
	
	public MainFragment() { }
	
	@Override
	public void onStart()
	{
		super.onStart();
		device.connect();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		device.disconnect();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		device = new WearDevice((MainActivity)getActivity());
		
		SharedPreferences pref = getActivity().getSharedPreferences("com.quavora.alarmclockextended.mobile.Preferences", Context.MODE_PRIVATE);
		// Zero is also the default for a missing key, so a stored color of 0 is never sent.
		int color = pref.getInt("bg_color", 0);
		if (color != 0)
			device.sendInt("/bg_color", "bg_color", color);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_main, container, false);
		
		TextView versionTextView = (TextView)rootView.findViewById(R.id.versionTextView);
		String ver;
		try
		{
			ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			// Used when the package lookup fails, so the label reads "v. undefined".
			ver = "undefined";
		}
		versionTextView.setText("v. " + ver);
		
		return rootView;
	}
}
