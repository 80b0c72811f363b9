/*
 * Shows and edits one playlist account's settings on a SettingsActivity page. Edits change working
 * copies of the credentials, output format and include flags, and each change redraws the page
 * through activity.show. apply checks the input, then on the worker thread logs in, rebuilds the
 * playlist and stores a new account record in the Vault. On success it clears cached catalog and
 * guide data and restarts MainActivity. On any failure the stored account is left as it was.
 */
package com.lorlatra.app;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

final class XtreamSettings {
    final SettingsActivity activity;
    final ServiceApi api;
    /**
     * Working copies; nothing reaches api.stored until apply succeeds.
     */
    String user, password, format;
    boolean tv, vod;
    /**
     * True while apply's background work runs; it blocks a second apply and changes the button
     * label.
     */
    boolean busy;
    XtreamSettings(SettingsActivity activity, ServiceApi api) {
        this.activity = activity;
        this.api = api;
        user = api.user;
        password = api.password;
        format = api.stored.optString("outputFormat","ts");
        tv = api.stored.optBoolean("includeTv",true);
        vod = api.stored.optBoolean("includeVod",true);
    }

    void render() {
        activity.row("Username", user,null,() -> edit(false));
        activity.row("Password","••••••••",null,() -> edit(true));
        // Picking index 0 stores "ts" and index 1 stores "m3u8"; any format other than "ts" is
        // labelled HLS.
        activity.row("Output format", format.equals("ts") ? "MPEG-TS" : "HLS",null,() -> new TvDialog(activity).setTitle("Output format").setItems(
                new String[]{"MPEG-TS", "HLS"}, (d, w) -> { format = w == 0 ? "ts" : "m3u8"; activity.show(); }
        ).show());
        activity.row("Include TV channels","",tv,() -> { tv ^= true; activity.show(); });
        activity.row("Include VOD","",vod,() -> { vod ^= true; activity.show(); });
        activity.button(busy ? "Applying changes…" : "Apply changes", this::apply);
        activity.button("Account information",() -> activity.openPage("Playlist account information"));
    }

    void edit(boolean secret) {
        EditText field = new EditText(activity);
        field.setSingleLine();
        field.setInputType(secret ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD : android.text.InputType.TYPE_CLASS_TEXT);
        field.setText(secret ? password : user);
        new TvDialog(activity).setTitle(secret ? "Password" : "Username").setView(field).setPositiveButton("Save", (d, w) -> {
            // The password is saved as typed, while the username is trimmed.
            if(secret) password = field.getText().toString();
            else user = field.getText().toString().trim();
            activity.show();
        })
                .setNegativeButton("Cancel",null)
                .show();
    }

    void apply() {
        if (busy) return;
        // Both checks redraw nothing and leave busy false, so the user can fix the input and
        // retry.
        if (user.isEmpty() || password.isEmpty()) { Toast.makeText(activity,"Enter a username and password",Toast.LENGTH_SHORT).show(); return; }
        if (!tv && !vod) { Toast.makeText(activity,"Include TV channels or VOD",Toast.LENGTH_SHORT).show(); return; }
        busy=true; activity.show();
        // Snapshots the choices so later edits during the request cannot change what is saved.
        String u=user,p=password,f=format; boolean liveChoice=tv,vodChoice=vod;
        activity.worker.execute(() -> {
            boolean ok=false;
            try {
                String root=api.root, base=root+"/player_api.php?username="+ServiceApi.encode(u)+"&password="+ServiceApi.encode(p);
                JSONObject info=new JSONObject(HttpTransport.fetch(base,2097152).body).getJSONObject("user_info");
                // The account must report auth 1 and a status of "Active", compared
                // case-insensitively.
                if(info.optInt("auth",0)!=1||!info.optString("status").equalsIgnoreCase("Active"))throw new Exception("Invalid account");
                // The draft copies the whole stored JSON and overrides only the account, playlist,
                // format and include keys.
                String playlist=LiveCatalog.playlist(root,u,p,HttpTransport.fetch(base+"&action=get_live_categories",2097152).body,HttpTransport.fetch(base+"&action=get_live_streams",16777216).body), draft=new JSONObject(api.stored.toString()).put("accountUser",u).put("accountPassword",p).put("playlist",playlist).put("outputFormat",f).put("includeTv",liveChoice).put("includeVod",vodChoice).toString();
                // A false result from the Vault is treated like any other failure, so caches are
                // kept.
                if(!new Vault(activity).update(api.cacheScope,draft))throw new Exception("Account changed");
                CatalogStore.invalidate(activity);
                EpgStore.reset(activity,false); ok=true;
            } catch (Exception ignored) {}

            // Copied into a final local so the UI lambda can read it.
            boolean done=ok;
            activity.runOnUiThread(() -> {
                busy=false;
                // busy is cleared first, so it resets even when the activity is already gone.
                if (activity.isDestroyed()) return;
                if (!done) { Toast.makeText(activity,"Unable to apply changes. Your previous account was kept.",Toast.LENGTH_LONG).show(); activity.show(); return; }
                Toast.makeText(activity,"Changes applied",Toast.LENGTH_SHORT).show();
                // Clearing the task restarts the app from MainActivity with the new account.
                activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            });
        });
    }
}
