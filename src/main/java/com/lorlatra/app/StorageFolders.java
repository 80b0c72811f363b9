/*
 * Manages two folders chosen through the system document-tree picker: one for exporting recordings
 * and one holding channel logos. choose opens the picker, and selected persists the granted
 * permission and stores the folder in the settings preferences. For logos, index turns the folder
 * listing into a JSON map from name keys to document URIs. logo resolves a channel's artwork from
 * that stored index and rebuilds its lookup maps only when the index changes. export copies a
 * finished recording into the recordings folder.
 */
package com.lorlatra.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class StorageFolders {
    /**
     * Request codes passed to the picker and back to selected, which uses them to tell the two
     * folders apart.
     */
    static final int RECORDINGS=610;
    static final int LOGOS=611;
    /**
     * Last logoCacheReset value seen by logo; a new value clears failedLogos.
     */
    static long logoGeneration;

    /**
     * Folder logo URIs that failed to load; logo falls back to the playlist logo for them until
     * the next reset.
     */
    static final Set<String>failedLogos=new HashSet<>();

    static void choose(SettingsActivity a,int request){
        // Persistable and prefix grants keep the chosen tree and everything under it accessible
        // after restarts.
        try{a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION|Intent.FLAG_GRANT_PREFIX_URI_PERMISSION),request);}
        catch(ActivityNotFoundException e){new TvDialog(a).setTitle("Folder picker unavailable").setMessage("This Fire TV does not have a document provider. Install a compatible file manager or use app storage.").setPositiveButton("Close",null).show();}
    }

    static String name(Context c,String key){
        SharedPreferences p=c.getSharedPreferences("settings",Context.MODE_PRIVATE);
        // With no stored URI, the recordings key shows App storage and any other key shows Not
        // selected; a stored URI without a saved name shows Selected folder.
        return p.getString(key,"").isEmpty()?(key.equals("recordFolder")?"App storage":"Not selected"):p.getString(key+"Name","Selected folder");
    }

    static String displayName(Context c,Uri tree){
        try{
            // Queries the tree's root document; any failure, or no row, yields the generic name.
            Uri doc=DocumentsContract.buildDocumentUriUsingTree(tree,DocumentsContract.getTreeDocumentId(tree));
            Cursor cursor=c.getContentResolver().query(doc,new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},null,null,null);
            try{if(cursor!=null&&cursor.moveToFirst())return cursor.getString(0);}finally{if(cursor!=null)cursor.close();}
        }catch(Exception ignored){}
        return "Selected folder";
    }

    static void selected(SettingsActivity a,int request,Intent data){
        if(data==null||data.getData()==null)return;
        Uri tree=data.getData();
        try{
            int flags=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Read access is required for both folders and write access only for recordings; a
            // missing grant jumps to the permission toast.
            if((flags&Intent.FLAG_GRANT_READ_URI_PERMISSION)==0||(request==RECORDINGS&&(flags&Intent.FLAG_GRANT_WRITE_URI_PERMISSION)==0))throw new IOException();
            a.getContentResolver().takePersistableUriPermission(tree,flags);
            if(request==RECORDINGS){
                // The folder is saved at once with its old name removed, so the screen shows
                // Selected folder until the worker stores the real name.
                a.prefs.edit().putString("recordFolder",tree.toString()).remove("recordFolderName").apply();a.show();
                a.worker.execute(()->{String name=displayName(a,tree);a.prefs.edit().putString("recordFolderName",name).apply();a.runOnUiThread(()->{if(!a.isDestroyed())a.show();});});
            }else{
                Toast.makeText(a,"Reading logo folder…",Toast.LENGTH_SHORT).show();
                a.worker.execute(()->{
                    // The index and the name are read off the UI thread, and settings change only
                    // after both succeed, so a failed read keeps the previous logo folder.
                    try{String json=index(a,tree);String logoFolderName=displayName(a,tree);a.runOnUiThread(()->{if(a.isDestroyed())return;
                        // Priority switches to the folder, and the new logoCacheReset makes logo
                        // forget earlier failures while the artwork cache is emptied.
                        a.prefs.edit().putString("logoFolder",tree.toString()).putString("logoFolderName",logoFolderName).putString("logoIndex",json).putString("logoPriority","folder").putLong("logoCacheReset",System.currentTimeMillis()).apply();Artwork.cache.evictAll();a.show();});}
                    catch(Exception e){a.runOnUiThread(()->Toast.makeText(a,"The logo folder could not be read. Previous logos were kept.",Toast.LENGTH_LONG).show());}
                });
            }
        }catch(Exception e){Toast.makeText(a,"The folder permission could not be saved. Choose an accessible folder.",Toast.LENGTH_LONG).show();}
    }

    static String index(Context c,Uri tree)throws Exception{
        JSONObject out=new JSONObject();
        Uri children=DocumentsContract.buildChildDocumentsUriUsingTree(tree,DocumentsContract.getTreeDocumentId(tree));
        // Only direct children are listed; subfolders are not searched.
        try(Cursor cursor=c.getContentResolver().query(children,new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_DISPLAY_NAME,DocumentsContract.Document.COLUMN_MIME_TYPE},null,null,null)){
            if(cursor==null)throw new IOException();
            // Only image files are kept, up to 3000 keys; files whose names give the same key
            // overwrite each other, and the later row wins.
            while(cursor.moveToNext()&&out.length()<3000){String name=cursor.getString(1),mime=cursor.getString(2);if(name!=null&&mime!=null&&mime.startsWith("image/"))out.put(LogoNames.key(name),DocumentsContract.buildDocumentUriUsingTree(tree,cursor.getString(0)).toString());}
        }
        return out.toString();
    }

    static synchronized void failedLogo(String uri){
        // Only content URIs are tracked, matching the document URIs that index stores.
        if(uri.startsWith("content:"))failedLogos.add(uri);
    }

    /**
     * The index string that the exact and loose maps were last built from.
     */
    static String indexed="";
    static final Map<String,String>exact=new HashMap<>();
    static final Map<String,String>loose=new HashMap<>();
    static synchronized String logo(Context c,Playlist.Channel ch){
        SharedPreferences p=c.getSharedPreferences("settings",Context.MODE_PRIVATE);
        // Playlist logos are used unless the logo folder has priority.
        if(!p.getString("logoPriority","playlist").equals("folder"))return ch.logo;
        String index=p.getString("logoIndex","{}");
        long reset=p.getLong("logoCacheReset",0);
        if(reset!=logoGeneration){failedLogos.clear();logoGeneration=reset;}
        if(!index.equals(indexed)){
            exact.clear();loose.clear();
            // Loose keys shared by several files are blanked so they match nothing
            try{JSONObject data=new JSONObject(index);for(java.util.Iterator<String>it=data.keys();it.hasNext();){String k=it.next();String v=data.optString(k);exact.put(k,v);String lk=LogoNames.loose(k);loose.put(lk,loose.containsKey(lk)?"":v);}}catch(Exception ignored){}
            // Recording the parsed string means the maps are rebuilt only when the stored index
            // changes.
            indexed=index;
        }
        String key=LogoNames.key(ch.name);String found=exact.getOrDefault(key,"");
        // Loose matching is tried only when logoInexact is on and the exact key found no file; a
        // loose key blanked as ambiguous counts as no match.
        if(found.isEmpty()&&p.getBoolean("logoInexact",false))found=loose.getOrDefault(LogoNames.loose(key),"");
        // Falls back to the playlist logo when nothing matched or when the matched file failed
        // before.
        return found.isEmpty()||failedLogos.contains(found)?ch.logo:found;
    }

    static boolean export(Context c,String id,String folder)throws Exception{
        if(folder.isEmpty())return false;
        File source=RecordStore.file(c,id);
        // A missing or empty local file, or a recording with no stored entry, is not exported;
        // false means it stays local.
        if(!source.isFile()||source.length()==0)return false;
        JSONObject item=RecordStore.get(c,id);
        if(item==null)return false;
        Uri tree=Uri.parse(folder),parent=DocumentsContract.buildDocumentUriUsingTree(tree,DocumentsContract.getTreeDocumentId(tree));
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores, and the name is cut to 80 characters, so "News: 6/1" with id 42 becomes
        // "News_ 6_1-42.ts".
        String safe=item.optString("name","Recording").replaceAll("[^\\p{L}\\p{N} ._-]","_");
        if(safe.length()>80)safe=safe.substring(0,80);
        Uri destination=DocumentsContract.createDocument(c.getContentResolver(),parent,"video/mp2t",safe+"-"+id+".ts");
        if(destination==null)throw new IOException();
        try{
            try(java.io.InputStream input=new FileInputStream(source);OutputStream output=c.getContentResolver().openOutputStream(destination,"w")){
                if(output==null)throw new IOException();
                // Copies in 64 KiB chunks, so the recording is never held whole in memory.
                byte[]buffer=new byte[65536];int count;
                while((count=input.read(buffer))!=-1)output.write(buffer,0,count);
                output.flush();
            }
            // The entry is updated to point at the document before the local file is deleted, so a
            // failure while storing it leaves the local copy in place and removes the new
            // document.
            item.put("document",destination.toString()).put("bytes",source.length());
            RecordStore.put(c,item);
            source.delete();
            return true;
        }catch(Exception e){try{DocumentsContract.deleteDocument(c.getContentResolver(),destination);}catch(Exception ignored){}throw e;}
    }
}
