package com.lorlatra.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class MultiviewDrawer extends FrameLayout {
    // Special group keys: all channels, favorites and recently watched
    private static final String ALL="", FAVORITES="\u0001f", RECENT="\u0001r";

    enum Page { OPTIONS, CATEGORIES, CHANNELS }

    final MultiviewBoard board; final MultiViewActivity activity;
    final LinearLayout panel,actions; final TextView title,subtitle,heading,empty;
    final EditText search; final Button categories,done;
    final ScrollView optionsScroll; final ListView list; final Artwork artwork; final Rows rows;
    final ArrayList<String> groups=new ArrayList<>();
    final ArrayList<MultiViewActivity.Entry> matches=new ArrayList<>();
    // Access-ordered cache of current program titles, keyed by entry id
    final Map<String,CachedProgram> programs=new LinkedHashMap<String,CachedProgram>(96,.75f,true){
        protected boolean removeEldestEntry(Map.Entry<String,CachedProgram> eldest){return size()>96;}};
    final Set<String> pending=new HashSet<>(); final Handler handler=new Handler(Looper.getMainLooper());
    final Runnable idle=()->{if(open()&&hasWindowFocus()&&isActivityForeground())close(true);};
    final Runnable repaint=()->{if(open()&&this.page==Page.CHANNELS)listRedraw();};
    Page page=Page.OPTIONS; String group=ALL; int target; boolean adding,closed,resetting;

    MultiviewDrawer(MultiviewBoard owner){
        super(owner.activity); board=owner; activity=owner.activity; setClickable(true); setBackgroundColor(0x44000000);
        setVisibility(GONE); setOnClickListener(v->close(true));
        panel=new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(14),activity.dp(10),activity.dp(14),activity.dp(10));
        panel.setBackground(board.surface(0xff242a29,0xff52544c)); panel.setClickable(true); addView(panel);
        title=board.label("",20,Color.WHITE); panel.addView(title);
        subtitle=board.label("",12,0xffc5ceca); subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END); panel.addView(subtitle);
        search=new EditText(activity); search.setSingleLine(true); search.setTextSize(16); search.setTextColor(Color.WHITE);
        search.setHintTextColor(0xffbac2bd); search.setHint("Search all channels"); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        panel.addView(search,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,activity.dp(42)));
        categories=button("‹  All categories",this::categories); panel.addView(categories);
        heading=board.label("",12,board.gold); heading.setPadding(0,activity.dp(5),0,activity.dp(4)); panel.addView(heading);
        FrameLayout listFrame=new FrameLayout(activity);
        panel.addView(listFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); list=new ListView(activity); list.setId(View.generateViewId());
        list.setFocusableInTouchMode(true); list.setDivider(new ColorDrawable(0xff37403d));
        list.setDividerHeight(activity.dp(1)); list.setSelector(board.surface(board.gold,0)); listFrame.addView(list,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        empty=board.label("No matching channels",14,0xffc5ceca); empty.setGravity(Gravity.CENTER); listFrame.addView(empty,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        artwork=new Artwork(activity,this::queueRepaint); rows=new Rows(); list.setAdapter(rows);
        list.setOnItemClickListener((parent,view,index,id)->{if(page==Page.CATEGORIES&&index>=0&&index<groups.size()){group=groups.get(index);resetSearch();channels(true);}
            else if(page==Page.CHANNELS&&index>=0&&index<matches.size()&&rows.isEnabled(index))activity.choose(target,matches.get(index));});
        optionsScroll=new ScrollView(activity); optionsScroll.setFillViewport(false); actions=new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL); optionsScroll.addView(actions); panel.addView(optionsScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        done=button("Done · return to Multiview",()->close(true)); panel.addView(done);
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(!resetting){touchTimer();channels(false);}}public void afterTextChanged(Editable s){}});
        search.setOnEditorActionListener((v,id,event)->{hideKeyboard();focusRows();return true;});
    }

    boolean isActivityForeground(){return activity!=null&&activity.foreground;}
    void listRedraw(){list.invalidateViews();}
    void queueRepaint(){handler.removeCallbacks(repaint);handler.post(repaint);}
    boolean open(){return getVisibility()==VISIBLE;}
    void touchTimer(){handler.removeCallbacks(idle);if(open()&&hasWindowFocus()&&!board.order.isEmpty())handler.postDelayed(idle,120000);}
    @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(handler!=null)touchTimer();}
    @Override public boolean dispatchTouchEvent(MotionEvent event){touchTimer();return super.dispatchTouchEvent(event);}    void prepare(Page next){page=next;setVisibility(VISIBLE);board.body.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);board.body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);int width=Math.min(board.getWidth()>0?board.getWidth():activity.dp(400),activity.dp(next==Page.OPTIONS?300:400));
        panel.setLayoutParams(new LayoutParams(width,next==Page.OPTIONS?-2:-1,(next==Page.OPTIONS?Gravity.CENTER_VERTICAL:Gravity.TOP)|Gravity.RIGHT));
        boolean optionPage=next==Page.OPTIONS; optionsScroll.setVisibility(optionPage?VISIBLE:GONE); search.setVisibility(optionPage?GONE:VISIBLE); categories.setVisibility(next==Page.CHANNELS?VISIBLE:GONE); heading.setVisibility(optionPage?GONE:VISIBLE); ((View)list.getParent()).setVisibility(optionPage?GONE:VISIBLE); done.setVisibility(optionPage?GONE:VISIBLE); touchTimer();}

    void pick(int paneIndex,boolean makesRoom,boolean globalSearch){target=paneIndex;adding=makesRoom;group=ALL;resetSearch();channels(true);if(globalSearch)search.requestFocus();}
    void resetSearch(){resetting=true;search.setText("");resetting=false;}

    void channels(boolean reset){if(activity.catalog==null||!activity.catalog.current())return;prepare(Page.CHANNELS);title.setText(adding?"Add screen":"Change channel");subtitle.setText((adding?"Choose a channel for screen ":"Replace the channel on screen ")+board.number(target));String query=search.getText().toString().trim().toLowerCase(Locale.ROOT);
        matches.clear(); for(MultiViewActivity.Entry entry:activity.catalog.byId.values())if(!query.isEmpty()?entry.searchName.contains(query):inGroup(entry))matches.add(entry);
        heading.setText((query.isEmpty()?groupName(group):"Search all channels")+" · "+matches.size()); empty.setVisibility(matches.isEmpty()?VISIBLE:GONE); rows.notifyDataSetChanged(); if(reset)focusRows();}
    boolean inGroup(MultiViewActivity.Entry entry){return group.equals(ALL)||(group.equals(FAVORITES)?entry.favorite:group.equals(RECENT)?entry.recent:group.equals(entry.channel.group));}
    String groupName(String value){return value.equals(ALL)?"All channels":value.equals(FAVORITES)?"Favorites":value.equals(RECENT)?"Recently watched":value;}
    void categories(){hideKeyboard();resetSearch();prepare(Page.CATEGORIES);groups.clear();groups.add(ALL);groups.add(FAVORITES);groups.add(RECENT);groups.addAll(activity.catalog.groups);
        heading.setText("Live TV categories");empty.setVisibility(GONE);rows.notifyDataSetChanged();list.requestFocusFromTouch();list.setSelection(Math.max(0,groups.indexOf(group)));}
    void focusRows(){for(int i=0;i<matches.size();i++)if(rows.isEnabled(i)){list.requestFocusFromTouch();list.setSelection(i);return;}categories.requestFocus();}
    Button button(String text,Runnable action){Button value=new Button(activity);value.setText(text);value.setTextSize(14);value.setAllCaps(false);value.setSingleLine(true);value.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);value.setPadding(activity.dp(8),0,activity.dp(8),0);value.setTextColor(Color.WHITE);value.setFocusableInTouchMode(true);value.setMinWidth(0);value.setMinimumWidth(0);value.setBackground(board.surface(0xff323936,0));
        value.setOnFocusChangeListener((v,focused)->{value.setBackground(board.surface(focused?board.gold:0xff323936,0));value.setTextColor(focused?0xff151918:Color.WHITE);});
        value.setOnClickListener(v->action.run()); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,activity.dp(38)); params.topMargin=activity.dp(3); value.setLayoutParams(params); return value;}
    void option(String label,boolean enabled,Runnable action){Button button=button(label,action);button.setEnabled(enabled);button.setFocusable(enabled);button.setAlpha(enabled?1:.45f);actions.addView(button);}
    void options(){prepare(Page.OPTIONS);target=board.active;MultiViewActivity.Entry selected=board.selected();title.setText("Screen "+board.number(target));subtitle.setText(selected==null?"":selected.name);actions.removeAllViews();
        option("Add screen",board.firstEmpty()>=0,()->board.openPicker(true,false));option("Search and add",board.firstEmpty()>=0,()->board.openPicker(true,true));
        option("Change channel",selected!=null,()->board.openPicker(false,false));option(board.large==target?"Equal screen sizes":"Enlarge screen",board.order.size()>1,()->{board.large=board.large==target?-1:target;board.full=-1;board.arrange();close(true);});
        option(board.full>=0?"Return to Multiview":"Full screen",selected!=null,()->{board.full=board.full>=0?-1:target;board.arrange();close(true);});
        if(selected!=null&&activity.engine.failed(target))option("Retry channel",true,()->{if(activity.eligible(selected)&&activity.canConnect(target))activity.engine.retry(target);close(true);});
        option("Remove screen",board.order.size()>1,()->{board.remove(target);close(true);});option(board.muted?"Unmute selected screen":"Mute all",true,()->{board.muted=!board.muted;board.refresh();close(true);});
        for(int i=0;i<actions.getChildCount();i++)if(actions.getChildAt(i).isEnabled()){actions.getChildAt(i).requestFocus();break;}}
    void back(){if(page==Page.CHANNELS)categories();else close(true);}
    void close(boolean returnFocus){handler.removeCallbacks(idle);hideKeyboard();setVisibility(GONE);board.body.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);board.body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);if(returnFocus&&!board.order.isEmpty())board.panes[board.active].requestFocus();else if(returnFocus&&activity.catalog!=null)board.empty.setText("Press OK to choose a channel");}
    void destroy(){closed=true;handler.removeCallbacksAndMessages(null);artwork.close();}
    private void hideKeyboard(){InputMethodManager manager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);if(manager!=null)manager.hideSoftInputFromWindow(getWindowToken(),0);} 

    static class CachedProgram{final long until;final String title;CachedProgram(long until,String title){this.until=until;this.title=title;}}
    String programFor(MultiViewActivity.Entry entry){long now=System.currentTimeMillis();CachedProgram cached=programs.get(entry.id);if(cached!=null&&cached.until>now)return cached.title;if(closed||pending.size()>=8||!pending.add(entry.id))return "";ServiceApi api=activity.catalog.api;
        activity.loader.execute(()->{String title="Program information unavailable";long until=now+60000;try{for(GuideData.Program program:EpgStore.load(activity,api,entry.channel.streamId))if(program.start<=now&&program.end>now){title=program.title;until=program.end;break;}}catch(Exception ignored){}
            CachedProgram computed=new CachedProgram(until,title);activity.runOnUiThread(()->{pending.remove(entry.id);if(!closed){programs.put(entry.id,computed);queueRepaint();}});});
        return "";}

    final class Rows extends BaseAdapter{public int getCount(){return (page==Page.CATEGORIES?groups:matches).size();}public Object getItem(int index){return (page==Page.CATEGORIES?groups:matches).get(index);}public long getItemId(int index){return index;}public int getViewTypeCount(){return 2;}public int getItemViewType(int index){return page==Page.CATEGORIES?0:1;}public boolean areAllItemsEnabled(){return false;}
        public boolean isEnabled(int index){return page==Page.CATEGORIES||(index>=0&&index<matches.size()&&board.assigned(matches.get(index))<0);}public View getView(int index,View recycled,ViewGroup parent){if(page==Page.CATEGORIES){TextView value=recycled instanceof TextView?(TextView)recycled:board.label("",15,Color.WHITE);value.setMinHeight(activity.dp(42));value.setGravity(Gravity.CENTER_VERTICAL);value.setPadding(activity.dp(8),0,0,0);value.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected},new int[]{}},new int[]{0xff101412,Color.WHITE}));value.setText(groupName(groups.get(index)));return value;}ChannelRow row=recycled instanceof ChannelRow?(ChannelRow)recycled:new ChannelRow();row.bind(matches.get(index));return row;}}

    final class ChannelRow extends LinearLayout{final ImageView logo; final TextView name,program,mark;
        ChannelRow(){super(activity);setGravity(Gravity.CENTER_VERTICAL);setMinimumHeight(activity.dp(51));setPadding(activity.dp(8),activity.dp(4),activity.dp(8),activity.dp(4));
            logo=new ImageView(activity);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);addView(logo,new LayoutParams(activity.dp(38),activity.dp(32)));
            LinearLayout center=new LinearLayout(activity);center.setOrientation(LinearLayout.VERTICAL);center.setPadding(activity.dp(7),0,activity.dp(4),0);addView(center,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
            name=board.label("",14,Color.WHITE);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);program=board.label("",12,0xffb7c1bc);program.setSingleLine(true);program.setEllipsize(TextUtils.TruncateAt.END);center.addView(name);center.addView(program);
            mark=board.label("",12,board.gold);addView(mark);setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);} 
        void bind(MultiViewActivity.Entry entry){name.setText(entry.name);logo.setImageBitmap(artwork.get(StorageFolders.logo(activity,entry.channel),96));int assigned=board.assigned(entry);boolean blocked=activity.catalog.rules.locked(entry.channel);mark.setText(assigned>=0?"Screen "+board.number(assigned):blocked?"Locked":"+");program.setText(blocked?"":programFor(entry));setAlpha(assigned<0?1:.55f);setSelected(isSelected());}
        // Called by the superclass constructor before the fields are set
        @Override public void setSelected(boolean selected){super.setSelected(selected);if(name==null)return;name.setTextColor(selected?0xff101412:Color.WHITE);program.setTextColor(selected?0xff222924:0xffc2cbc6);mark.setTextColor(selected?0xff101412:board.gold);}}
}
