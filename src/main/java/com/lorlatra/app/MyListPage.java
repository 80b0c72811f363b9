/*
 * Shows saved and reminded items as one page of the browse screen, working entirely through the
 * activity's shared fields. Groups 0 and 1 are live programs, 2 movies and 3 series. Focus 1 is
 * the group column and focus 2 the content. filter rebuilds the visible list, key and remove
 * change the selection and keep the scroll start in step, and draw paints from these fields.
 */
package com.lorlatra.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** My list: saved and reminded TV programs as a list, saved movies and series as a poster grid. */
final class MyListPage {
    /**
     * Group 1 reads the reminder store and the other groups read saved items. Live items whose
     * channel id or category is flagged hidden in the channel preferences are dropped.
     */
    static void filter(BrowseActivity a) {
        a.visible=new ArrayList<>();
        for(ServiceApi.Item i:a.library.items(a.group==1?"reminder":"saved"))
            if((a.group<2?i.type.equals("live"):i.type.equals(a.group==2?"movie":"series"))&&
                    (!i.type.equals("live")||(!a.channelRules.prefs.getBoolean("hidden:"+i.id,false)&&
                    !a.channelRules.prefs.getBoolean("hideGroup:"+i.category,false)))) a.visible.add(i);
        // Program lists run in start-time order, while the movie and series grid keeps library
        // order.
        if(a.group<2) a.visible.sort(java.util.Comparator.comparingLong(x->x.programStart));
        // Every rebuild returns the selection and scroll to the top.
        a.first=0; a.selected=0; a.screen.invalidate(); a.enrich();
    }

    /**
     * A step of 5 makes up and down move a whole grid row.
     */
    static int columns(BrowseActivity a) {return a.group<2?1:5;}

    static boolean key(BrowseActivity a,int key,KeyEvent e) {
        int cols=columns(a);
        if(key==KeyEvent.KEYCODE_DPAD_LEFT) {
            if(a.focus==1) {AppNavigation.open(a);return true;}
            // In the list, or in the grid's first column (selected divisible by 5), left hands
            // focus back to the group column.
            if(a.group<2||a.selected%cols==0) a.focus=1; else a.selected--;
        } else if(key==KeyEvent.KEYCODE_DPAD_RIGHT) {
            if(a.focus==1) {if(!a.visible.isEmpty()) a.focus=2;}
            else if(a.group>=2) a.selected=Math.min(a.visible.size()-1,a.selected+1);
        } else if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN) {
            int d=key==KeyEvent.KEYCODE_DPAD_UP?-1:1;
            // The group is clamped to 0..3, and the list is rebuilt only on a real change because
            // filter resets the selection.
            if(a.focus==1) {int group=Math.max(0,Math.min(3,a.group+d));if(group!=a.group){a.group=group;filter(a);}}
            else a.selected=Math.max(0,Math.min(a.visible.size()-1,a.selected+d*cols));
        } else if(key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER) {
            if(a.focus==1) {if(!a.visible.isEmpty()) a.focus=2;} else a.openDetail();
        } else return false;
        // The list keeps a four-row window, so moving from 5 to 6 with first 2 sets first to 3.
        // The grid starts at the selected row, so selected 7 gives first 5.
        if(a.group<2) { if(a.selected<a.first)a.first=a.selected;if(a.selected>=a.first+4)a.first=a.selected-3;}
        else a.first=a.selected/cols*cols; a.enrich();a.screen.invalidate();return true;
    }

    static void remove(BrowseActivity a) {
        ServiceApi.Item i=a.current(); if(i==null)return;
        new TvDialog(a).setTitle(i.name).setItems(new String[]{a.group==1?"Remove reminder":"Remove from My list"},
                (d,w)->{ if(a.group==1) ProgramReminder.remove(a,a.library,i);
                       else a.library.prefs.edit().remove("saved-"+i.key()).apply();
                       // filter resets the selection, so the old index is restored and clamped.
                       // Removing the last of three entries while index 2 is selected leaves index
                       // 1.
                       int s=a.selected;filter(a);a.selected=Math.max(0,Math.min(s,a.visible.size()-1));
                       // Recomputes first the way key does, so the selection sits on the last list
                       // row or at the start of its grid row.
                       a.first=a.group<2?Math.max(0,a.selected-3):a.selected/5*5;a.screen.invalidate();}).show();
    }

    static String time(ServiceApi.Item i) {
        // A non-positive start marks a channel saved without a program.
        if(i.programStart<=0)return "Saved channel";
        return new SimpleDateFormat("EEE, MMM d · h:mm a",Locale.getDefault()).format(new Date(i.programStart))
                +" – "+new SimpleDateFormat("h:mm a",Locale.getDefault()).format(new Date(i.programEnd));
    }

    /**
     * Two saves, the rail translation and the content clip, are undone both on the empty-list
     * return and at the end.
     */
    static void draw(BrowseActivity a, Canvas c) {
        BrowseActivity.Screen s=a.screen; ServiceApi.Item i=a.current();
        int brand=Appearance.color(a,0xff2196f3);
        c.save();c.translate(a.rail.offset(),0);
        // The backdrop fills the top right, then two gradients blend its left and bottom edges
        // into the background.
        if(i!=null&&a.group>=2){Bitmap b=a.art.get(i.backdrop,960); if(b!=null){
            s.bitmap(c,b,480,0,480,310);
            s.p.setShader(new LinearGradient(480,0,930,0,0xff111518,0x111518,Shader.TileMode.CLAMP));c.drawRect(480,0,960,310,s.p);
            s.p.setShader(new LinearGradient(0,110,0,310,0x111518,0xff111518,Shader.TileMode.CLAMP));c.drawRect(480,0,960,310,s.p);
            s.p.setShader(null);}}
        s.text(c,"My list",84,190,16,0xffffffff,true);
        // The selected group is drawn light only while the group column has focus and the rail is
        // collapsed.
        for(int k=0;k<4;k++){float y=208+k*39;boolean sel=k==a.group;
            if(sel)s.box(c,72,y,220,38,a.focus==1&&!a.rail.expanded?0xffd9dcdf:0xff282c2f);
            s.text(c,s.cut(a.groups.get(k),204,16),84,y+26,16,sel&&a.focus==1&&!a.rail.expanded?0xff111518:0xffffffff,false);}
        s.wrap(c,"Favorite channels are in TV → Favorites.",84,424,204,2);
        s.text(c,a.focus==1?"↑↓ Choose list   ·   → Browse   ·   Back Main menu":
                "OK Open   ·   Menu Remove   ·   ← Lists   ·   Back Lists",68,529,12,0xffa7a9ac,false);
        c.save();c.clipRect(308,0,960,516);
        if(i==null){s.text(c,a.groups.get(a.group),318,52,26,0xffffffff,true);
            s.text(c,"Nothing saved yet",318,241,23,0xffffffff,true);
            s.wrap(c,a.group==1?"Choose a future TV program, then Set reminder.":
                    a.group==0?"Hold OK on a TV program, then Add to My list.":"Choose a "+(a.group==2?"movie":"show")+", then Add to My list.",
                    318,277,610,3);c.restore();c.restore();return;}
        s.text(c,s.cut(i.name,620,26),318,45,26,0xffffffff,true);
        if(a.group<2){String ch=i.channelName.isEmpty()?i.name:i.channelName;
            s.text(c,s.cut(ch,610,16),318,71,16,brand,true);
            s.text(c,time(i),318,94,13,0xffa7a9ac,false);
            s.wrap(c,i.plot,318,121,614,4);
            s.text(c,a.groups.get(a.group)+" · "+a.visible.size(),318,232,16,0xffffffff,true);
            for(int k=a.first;k<Math.min(a.first+4,a.visible.size());k++){ServiceApi.Item r=a.visible.get(k);float y=248+(k-a.first)*64;boolean f=k==a.selected;
                if(f)s.box(c,314,y,636,58,a.focus==2?0xffd9dcdf:0xff232729);
                int ink=f&&a.focus==2?0xff111518:0xffffffff;
                s.text(c,s.cut(r.name,346,17),324,y+22,17,f&&a.focus!=2?brand:ink,true);
                s.text(c,s.cut(time(r),346,12),324,y+42,12,f&&a.focus==2?ink:0xffa7a9ac,false);
                long now=System.currentTimeMillis();
                // Elapsed fraction, clamped to 0..1. Fifteen minutes into a 60-minute program
                // gives 0.25, an 18.5 px bar, and the bar is never under 2 px wide.
                float progress=r.programEnd>r.programStart?Math.max(0,Math.min(1,(float)(now-r.programStart)/(r.programEnd-r.programStart))):0;
                s.box(c,681,y+15,74,4,0xff42484b);s.box(c,681,y+15,Math.max(2,74*progress),4,brand);
                // Minutes are whole and at least 1, so a start 90 s away reads In 1 min. A zero
                // end time reads Live channel.
                String reminder=r.programStart>now?"In "+Math.max(1,(r.programStart-now)/60000)+" min":
                        (r.programEnd>now?Math.max(1,(r.programEnd-now)/60000)+" min left":(r.programEnd>0?"Ended":"Live channel"));
                s.text(c,reminder,681,y+40,11,f&&a.focus==2?ink:0xffa7a9ac,false);
                s.bitmap(c,a.art.get(r.image,128),765,y+17,34,24);
                // Channel name over up to two lines: the part that fits, then the rest cut to width
                String guide=r.channelName.isEmpty()?r.name:r.channelName;s.p.setTextSize(Appearance.textScale(a)*12);int fitC=s.p.breakText(guide,true,130,null);
                // breakText uses the scaled 12 px size set just before, so fitC is the number of
                // characters that fit in 130 px.
                s.text(c,guide.substring(0,fitC),810,y+24,12,f&&a.focus==2?ink:0xffa7a9ac,false);
                if(fitC<guide.length())s.text(c,s.cut(guide.substring(fitC).trim(),130,12),810,y+40,12,f&&a.focus==2?ink:0xffa7a9ac,false);}
        } else {
            s.text(c,s.cut(i.rating+(i.year.isEmpty()?"":"   ·   "+i.year)+(i.duration.isEmpty()?"":"   ·   "+i.duration)
                    +(i.genre.isEmpty()?"":"   ·   "+i.genre)+(i.seasons>0?"   ·   "+i.seasons+(i.seasons==1?" season":" seasons"):""),620,14),
                    318,72,14,brand,false);
            // Cast moves the director line to 116, and the director adds 26, so the plot starts
            // below whatever was drawn.
            float y=96; if(!i.cast.isEmpty()){s.text(c,s.cut("Cast: "+i.cast,620,13),318,96,13,0xffa7a9ac,false);y=116;}
            if(!i.director.isEmpty()){s.text(c,s.cut("Director: "+i.director,620,13),318,y,13,0xffa7a9ac,false);y+=26;}
            s.wrap(c,i.plot,318,y,618,5);
            s.text(c,a.groups.get(a.group)+" · "+a.visible.size(),318,282,16,0xffffffff,true);
            for(int k=a.first;k<Math.min(a.first+5,a.visible.size());k++){ServiceApi.Item r=a.visible.get(k);float x=318+(k-a.first)*135;boolean f=k==a.selected;
                // Clipping to a rounded rectangle rounds the card's background, art and badge
                // together.
                Path p=new Path();p.addRoundRect(new android.graphics.RectF(x,298,x+124,500),6,6,Path.Direction.CW);
                c.save();c.clipPath(p);s.box(c,x,298,124,202,a.focus==2&&f?0xffd9dcdf:0xff232729);
                Bitmap art=a.art.get(r.image); if(art!=null)s.bitmap(c,art,x,298,124,174); else s.wrap(c,r.name,x+7,329,110,5);
                if(!r.rating.isEmpty()){s.box(c,x+4,450,40,19,brand);s.text(c,s.cut(r.rating,32,12),x+8,464,12,0xff111518,false);}
                s.text(c,s.cut(r.name,112,13),x+6,489,13,f&&a.focus==2?0xff111518:0xffffffff,false);
                // The outline is drawn after the clip is restored so it can sit one pixel outside
                // the card.
                c.restore(); if(f){s.p.setColor(a.focus==2?brand:0xffa7a9ac);s.p.setStyle(Paint.Style.STROKE);s.p.setStrokeWidth(a.focus==2?2:1);
                    c.drawRoundRect(x-1,297,x+125,501,7,7,s.p);s.p.setStyle(Paint.Style.FILL);}
            }
        }
        c.restore();c.restore();
    }
}
