/*
 * Static Android helpers that check external storage and warn the user with a toast, show and
 * dismiss a blocking progress dialog, classify the device as phone or tablet by its physical
 * screen diagonal, and gather storage directory paths into a map. The methods share no state and
 * can be called in any order.
 */
package com.app.slh.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.app.slh.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemUtil {

	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	/**
	 * Returns false only for the no-filesystem, removed, USB-shared, unmountable and unmounted
	 * states, each after a long toast explaining the problem; a read-only mount shows a warning
	 * toast but still returns true.
	 */
	public static Boolean comprobarSDCard(Context context){
		String estado = Environment.getExternalStorageState();
		// Unknown states are treated as usable
		boolean status = true;
		if (estado.equals(Environment.MEDIA_MOUNTED))
		{
			status = true;
		}
		else
		{
			if(estado.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
			{
				Toast.makeText(context, "Warning, the SDCard it's only in read mode.\n" +
						"this does not result in malfunction of the read aplication", Toast.LENGTH_LONG).show();	
				status = true;
			}
			else
			{
				if(estado.equals(Environment.MEDIA_NOFS))
				{
					Toast.makeText(context, "Error, the SDCard can be used, it has not a corret format or is not formated.", Toast.LENGTH_LONG).show();
					status = false;
				}
				else
				{
					if(estado.equals(Environment.MEDIA_REMOVED))
					{
						Toast.makeText(context, "Error, the SDCard is not found, to use the reader you need insert a SDCard on the device.", Toast.LENGTH_LONG).show();	
						status = false;
					}
					else
					{
						if(estado.equals(Environment.MEDIA_SHARED))
						{
							Toast.makeText(context ,"Error, the SDCard is not mounted beacuse is using connected by USB. Plug out and try again.", Toast.LENGTH_LONG).show();
							status = false;
						}
						else
						{
							if(estado.equals(Environment.MEDIA_UNMOUNTABLE))
							{
								Toast.makeText(context, "Error, the SDCard cant be mounted.\n" +
										"The may be happend when the SDCard is corrupted or crashed.", Toast.LENGTH_LONG).show();
								status = false;
							}
							else
							{
								if(estado.equals(Environment.MEDIA_UNMOUNTED))
								{
									Toast.makeText(context, "Error, the SDCArd is on the device but is not mounted.Mount it before use the app.", Toast.LENGTH_LONG).show();
									status = false;
								}
							}
						}
					}
				}
			}
		}
		return status;
	}

	/**
	 * Returns null so a caller can write dialog = dismissProgressDialog(dialog) and clear its
	 * reference in one step; a null dialog is simply ignored.
	 */
	public static ProgressDialog dismissProgressDialog(ProgressDialog dialog) {
		if (dialog != null) 
			dialog.dismiss();
		return null;
	}

	private static String fetchDeviceClass(Context context) {
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double height = 0;
		double width = 0;

		try
		{
			// Pixels divided by dots per inch gives the physical size in inches, so height and
			// width below are in inches.
			height = (double) metrics.heightPixels / metrics.ydpi;
		}
		catch(Exception e)
		{
			return "phone";
		}

		try
		{
			width = (double) metrics.widthPixels / metrics.xdpi;
		}
		catch(Exception e)
		{
			return "phone";
		}
		
		double screenDiagonal = 0;
		
		// Example: a 1920x1080 screen at 480 dpi on both axes gives 4 and 2.25 inches, so 16 +
		// 5.0625 = 21.0625 and a diagonal of about 4.59.
		double power2Diagonal = (height * height) + (width * width);
		
		try
		{
			screenDiagonal = Math.sqrt(power2Diagonal);
			// The limit is inclusive: a diagonal of exactly 6 inches counts as a phone, and the
			// 4.59-inch example above is a phone.
			if (screenDiagonal <= 6)
			{
				return "phone";
			}
			return "tablet";
		}
		catch(Exception e)
		{
			return "phone";
		}
	}

	public static boolean isTablet(Context context) {
		return (fetchDeviceClass(context).compareTo("tablet") == 0);
	}

	/**
	 * The message argument is a string resource id; the dialog cannot be cancelled by the user, so
	 * the caller must dismiss it.
	 */
	public static ProgressDialog progressDialog(Activity activity, int message){
		ProgressDialog progressDialog;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}

	public static Map<String, String> getAllStorageLocations(Context context)
	{
		// Any exception is only logged, so the map may come back empty or with just the internal
		// entry.
		Map<String, String> map = new HashMap<String, String>();
		try
		{
			String internal = MyApplication.getSetlistHelperDirectory(context);
			List<String> internalList = new ArrayList<String>();
			internalList.add(internal);

			// The list holds one path, so this puts the "[InternalSDCard]" key exactly once.
			for (int i = 0; i < internalList.size(); i++)
				map.put("[InternalSDCard]", internalList.get(i));

			String external = StorageUtil.getExternalSDCard(context);
			map.put("[ExternalSDCard]", external);
		}
		catch (Exception e)
		{
			Log.e("getAllStorageLocations", "Error in get all storage locations");
		}
		return map;
	}

}
