package com.lorlatra.app;

/** Throttles held D-pad repeats, shortening the interval the longer the key is held. */
final class NavigationRepeat {
    private int key;
    private long last;
    boolean accept(int key, int count, long now, long down) {
        // A first press, or a different key, is always accepted and restarts the timing.
        if(count==0||key!=this.key){this.key=key;last=now;return true;}
        // Repeats pass every 150 ms, then 100 ms after 0.9 s held, then 70 ms after 1.8 s.
        long held=Math.max(0,now-down); long needed=held<900?150:held<1800?100:70;
        if(now-last<needed)return false; last=now; return true;
    }
}
