/*
 * Keeps a device session key in the shared form engine and opens the screen that matches a form
 * type. The key is an IMEI, MAC or Android ID, with at most one set at a time by storeSession, and
 * currentSessionKey reads them back in that order. launchFormType sends type 8 to the list or
 * detail activity. Other types go to an external app through a custom-scheme URL whose param
 * carries the login fields, Base64-encoded.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welrotix.form.db.FormTable;
import com.welrotix.form.model.Form;
import com.welrotix.form.model.LoginInfo;
import com.welrotix.form.ui.activities.BaseActivity;
import com.welrotix.form.ui.activities.FormDetailActivity;
import com.welrotix.form.ui.activities.FormListActivity;
import com.welrotix.form.ui.helpers.BaseApplication;
import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;

import kotlin.Pair;

public class FormLauncher
{
	public static void syncSession(Context context)
	{
		String session = FormLauncher.currentSessionKey();
		// With no stored key, the current system id is stored at once, so a key exists even before
		// the request below calls back. Its callback then overwrites that key with the returned
		// id.
		if(session.equals("")) storeSession(context,SystemUtils.Companion.getSystemId(context));

		SystemUtils.Companion.requestSystemId(context,(pair)->handleSelection(context,pair));
	}

	public static String currentSessionKey()
	{
		String imei = BaseApplication.formEngine.getImei();
		String mac = BaseApplication.formEngine.getMac();
		String androidId = BaseApplication.formEngine.getAndroidId();

		// An empty string means unset. For example, an empty IMEI and a set MAC return the MAC,
		// and if all three are empty the empty Android ID is returned.
		if(!imei.equals("")) return imei;
		else if(!mac.equals("")) return mac;
		else return androidId;
	}

	private static String schemeFor(int appCode)
	{
		String ret = "";

		// Any code other than 2, 3, 8 or 9 gives an empty string, which launchFormType treats as
		// unsupported.
		switch(appCode)
		{
			case 2: ret = "task";break;
			case 3: ret = "sign";break;
			case 8: ret = "form";break;
			case 9: ret = "annex";break;
		}

		return ret;
	}

	public static boolean launchFormType(Context context,SQLiteDatabase db,int formType,String transaccion)
	{
		// These are cleared before any check, so even a rejected form type resets the remembered
		// list state and form id.
		BaseActivity.lastListState = -1;
		BaseActivity.lastFormId = null;

		if(formType==-1) return false;

		// Type 8 is handled inside this app and returns true whatever the number of forms.
		if(formType==8)
		{
			ArrayList<Form> tskFormList = FormTable.getFormsByTransaction(db,transaccion);

			if(tskFormList.size() == 0) // sin formularios
			{
				Intent intent = new Intent(context, FormListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
			else if(tskFormList.size() == 1) // vamos directo al form
			{
				Form form = tskFormList.get(0);
				// The single form's id is passed under the formId extra, which the detail screen
				// reads.
				Intent intent = new Intent(context, FormDetailActivity.class);
				intent.putExtra("formId", form.getId());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
			else // vamos a la lista solamente
			{
				Intent intent = new Intent(context, FormListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}

			return true;
		}

                 // The pairs are joined into one query-style string, and the whole string is
                 // Base64-encoded into the param value below.
                 LoginInfo loginInfo = BaseApplication.formEngine.getLoginInfo();

                 String cadena = "empresa=" + loginInfo.getLogin();
                 cadena += "&usuario=" + loginInfo.getUser();
                 cadena += "&password=" + loginInfo.getPassword();
                 cadena += "&idTransaccion=" + transaccion;

                 String scheme = FormLauncher.schemeFor(formType);
                 if(scheme.equals("")) return false;

                 String url = scheme + "://" + scheme + ".forms-vendor.example?operacion=2&apporigen=8&param=" + StringUtils.base64Encode(cadena);

                 try
                 {
                         Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                         // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not
                         // an activity, such as the application.
                         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(intent);
                         return true;
                 }
                 catch(Exception e)
                 {
                         // no hay app que atienda el esquema
                 }

		return false;
	}

	private static void handleSelection(Context context,Pair<String,Integer> result)
	{
		// Callback for requestSystemId; it stores the returned id the same way as the initial call
		// in syncSession.
		storeSession(context,result);
	}

	private static void storeSession(Context context,Pair<String,Integer> result)
	{
		String sessionId = result.getFirst();
		int type = result.getSecond();

		// The second value picks which field holds the id and clears the other two, so
		// currentSessionKey sees only that one. Any type other than 1, 3 or 5 leaves all three
		// fields unchanged.
		switch(type)
		{
			case 1:

				BaseApplication.formEngine.setImei(sessionId);
				BaseApplication.formEngine.setMac("");
				BaseApplication.formEngine.setAndroidId("");

				break;
			case 3:

				BaseApplication.formEngine.setImei("");
				BaseApplication.formEngine.setMac(sessionId);
				BaseApplication.formEngine.setAndroidId("");

				break;
			case 5:

				BaseApplication.formEngine.setImei("");
				BaseApplication.formEngine.setMac("");
				BaseApplication.formEngine.setAndroidId(sessionId);

				break;
		}
	}
}
