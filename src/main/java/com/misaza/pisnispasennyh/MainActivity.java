/*
 * Shared song list screen that sends songbook id 7 when downloading updates.
 */
package com.misaza.pisnispasennyh;

public class MainActivity extends com.misaza.songbook.activities.MainActivity {
    @Override
    public int getSongBookId() {
        return 7;
    }
}
