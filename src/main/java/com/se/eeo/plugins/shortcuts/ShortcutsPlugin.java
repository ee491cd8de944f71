/*
 * Connects a Capacitor web layer to Android app shortcuts and to the intents that start the host
 * activity. Intents are turned into small {action, data} objects in two ways: getInitialIntent
 * returns the activity's current intent when asked, and handleOnNewIntent pushes each later intent
 * to listeners as an "onNewIntent" event. setDynamicShortcuts builds one shortcut per JavaScript
 * entry, whose icon comes from buildIcon and whose intent comes from jsoToIntent. Every shortcut
 * intent is addressed to the host activity's own package and class. Each plugin method rejects the
 * call with the exception's localized message if anything inside it throws.
 */
package com.se.eeo.plugins.shortcuts;

import compat.ShortcutApiCheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@CapacitorPlugin(name = "Shortcuts")
public class ShortcutsPlugin extends Plugin {
    /**
     * A Base64 bitmap wins over a resource name when both are given. With neither given, it
     * returns null, and the caller then leaves the builder's icon unset.
     */
    private Icon buildIcon(String iconBitmap, String iconFromResource) {
        Icon icon = null;
        if (iconBitmap != null) {
            byte[] image = Base64.decode(iconBitmap, Base64.DEFAULT);
            icon = Icon.createWithBitmap(
                BitmapFactory.decodeByteArray(image, 0, image.length)
            );
        } else if (iconFromResource != null) {
            Context ctx = getActivity().getApplicationContext();
            String pkg = getActivity().getPackageName();
            Resources res = getActivity().getResources();
            // Looks the name up as a drawable in the app's own package, so "ic_star" refers to the
            // drawable named ic_star. A name not found comes back as 0 from getIdentifier.
            int resId = res.getIdentifier(iconFromResource, "drawable", pkg);
            icon = Icon.createWithResource(ctx, resId);
        }
        return icon;
    }

    /**
     * Copies only the action and the data URI string. Extras and flags are dropped, and a missing
     * action or data is stored as null.
     */
    private JSObject intentToJso(Intent intent) {
        JSObject intentJso = new JSObject();
        intentJso.put("action", intent.getAction());
        intentJso.put("data", intent.getDataString());
        return intentJso;
    }

    /**
     * Builds the inverse of intentToJso and addresses it to the running activity's runtime class,
     * so the shortcut opens this same screen.
     */
    private Intent jsoToIntent(JSObject jso) {
        String packageName = getActivity().getPackageName();
        String activityName = getActivity().getClass().getName();
        // The action defaults to ACTION_VIEW when the key is absent, while "data" is always passed
        // to Uri.parse.
        String action = jso.getString("action", Intent.ACTION_VIEW);
        Uri data = Uri.parse(jso.getString("data"));
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        intent.setAction(action);
        intent.setData(data);
        return intent;
    }

    @PluginMethod
    public void getInitialIntent(PluginCall call) {
        try {
            // Reads whatever intent the activity holds at the time of the call, in the same shape
            // that onNewIntent events use.
            call.resolve(this.intentToJso(getActivity().getIntent()));
        }
        catch (Exception ex) {
            call.reject(ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        this.notifyListeners("onNewIntent", this.intentToJso(intent));
    }

    @PluginMethod
    public void isDynamicShortcutSupported(PluginCall call) {
        try {
            // N_MR1 is API level 25, where ShortcutManager was added. This only reports support;
            // the other methods do not check it.
            boolean supportsShortcuts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
            JSObject ret = new JSObject();
            ret.put("supported", supportsShortcuts);
            call.resolve(ret);
        }
        catch (Exception ex) {
            call.reject(ex.getLocalizedMessage(), ex);
        }
    }

    @PluginMethod
    public void removeAllDynamicShortcuts(PluginCall call) {
        try {
            Context ctx = getActivity().getApplicationContext();
            ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);
            // Clears only the dynamic shortcuts this app published through ShortcutManager.
            sm.removeAllDynamicShortcuts();
            call.resolve();
        }
        catch (Exception ex) {
            call.reject(ex.getLocalizedMessage(), ex);
        }
    }

    @PluginMethod
    public void setDynamicShortcuts(PluginCall call) {
        try {
            Context ctx = getActivity().getApplicationContext();
            ShortcutManager sm = ctx.getSystemService(ShortcutManager.class);

            // Each element is an object with id, shortLabel, intent and the optional longLabel,
            // iconBitmap and iconFromResource.
            JSONArray jsos = call.getArray("shortcuts");

            int len = jsos.length();
            List<ShortcutInfo> scs = new ArrayList<ShortcutInfo>(len);
            for (int i = 0 ; i < len ; ++i) {
                JSObject jso = JSObject.fromJSONObject(jsos.getJSONObject(i));
                String id = jso.getString("id");
                String shortLabel = jso.getString("shortLabel");
                String longLabel = jso.getString("longLabel");
                String iconBitmap = jso.getString("iconBitmap");
                String iconFromResource = jso.getString("iconFromResource");
                Icon icon = this.buildIcon(iconBitmap, iconFromResource);
                JSObject intentJso = jso.getJSObject("intent");

                Intent intent = this.jsoToIntent(intentJso);

                // platform API availability check before using ShortcutInfo.Builder
                ShortcutApiCheck.verify();
                // The activity is taken from the intent's component, which jsoToIntent set, so the
                // shortcut is attached to the host activity.
                ShortcutInfo.Builder scBuilder = 
                    new ShortcutInfo.Builder(ctx, id)
                          .setActivity(intent.getComponent())
                        .setShortLabel(shortLabel)
                        .setIntent(intent)
                        ;
                if (longLabel != null) {
                    scBuilder.setLongLabel(longLabel);
                }
                if (icon != null) {
                    scBuilder.setIcon(icon);
                }
                ShortcutInfo sc = scBuilder.build();

                scs.add(sc);
            }

            // Replaces the whole dynamic set with this list. If any element fails to convert, the
            // exception rejects the call before this line runs, so the shortcuts already published
            // stay as they were.
            sm.setDynamicShortcuts(scs);
            call.resolve();
        }
        catch (Exception ex) {
            call.reject(ex.getLocalizedMessage(), ex);
        }
    }
}
